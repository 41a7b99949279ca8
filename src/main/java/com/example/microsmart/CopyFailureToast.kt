package com.example.microsmart

import android.content.Context
import android.widget.Toast

/**
 * A null exception message shows as "null".
 */
internal fun showCopyFailureToast(context: Context, e: Exception) {
    Toast.makeText(context, "Ошибка копирования: ${e.message}", Toast.LENGTH_SHORT).show()
}
