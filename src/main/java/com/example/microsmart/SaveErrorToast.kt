/*
 * Shows a short toast with a fixed prefix and the exception message.
 */
package com.example.microsmart

import android.content.Context
import android.widget.Toast

internal fun showSaveErrorToast(context: Context, e: Exception) {
    Toast.makeText(context, "Ошибка сохранения: ${e.message}", Toast.LENGTH_SHORT).show()
}
