package com.example.microsmart

import android.content.Context
import android.widget.Toast

internal fun showCopySuccessToast(context: Context) {
    Toast.makeText(context, "Скопировано", Toast.LENGTH_SHORT).show()
}
