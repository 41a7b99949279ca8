/*
 * Fills caller-owned Compose states from the server profile: the stored VLESS string is shown
 * first, then only fields present in an ok response overwrite the current values.
 */
package com.example.microsmart

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import com.example.microsmart.utils.VlessParser

internal suspend fun fetchAccountProfile(
    context: Context,
    vlessUrlState: MutableState<String>,
    myReferralCode: MutableState<String>,
    myBalance: MutableState<Double?>
) {
    updateVlessDisplayString(context, vlessUrlState)
    try {
        val response = ApiClient.fetchUserProfile(context)
        if (response != null && response.status == "ok") {
            if (!response.referral_code.isNullOrEmpty()) {
                myReferralCode.value = response.referral_code
            }
            // A null balance keeps the previous value rather than clearing it.
            response.balance?.let { newBalance ->
                myBalance.value = newBalance
            }
            if (!response.vless_url.isNullOrEmpty()) {
                val saved = VlessParser.parseAndSave(context, response.vless_url)
                // The display string is refreshed a second time only when the new URL was actually
                // saved.
                if (saved) {
                    updateVlessDisplayString(context, vlessUrlState)
                }
            }
        }
    } catch (e: Exception) {
        // Exceptions from the fetch and parsing are only logged, so every state keeps whatever it
        // held before.
        Log.e("AccountSettings", "Failed to fetch user profile", e)
    }
}
