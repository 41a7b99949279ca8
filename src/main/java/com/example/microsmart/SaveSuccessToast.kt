/*
 * Shows a long toast naming the saved file; a null name prints as null.
 */
package com.example.microsmart

import android.content.Context
import android.widget.Toast

internal fun showSaveSuccessToast(context: Context, fileName: String?) {
    Toast.makeText(context, "Сохранено в Загрузки: $fileName", Toast.LENGTH_LONG).show()
}
