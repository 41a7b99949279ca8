package com.example.microsmart

// Trạng thái cho UI ghi âm
enum class RecordingState {
    /**
     * Renaming a constant changes its name() and valueOf() lookups.
     */
    IDLE,         // Chưa làm gì
    RECORDING,    // Đang ghi...
    RECORDED      // Đã ghi xong
}
