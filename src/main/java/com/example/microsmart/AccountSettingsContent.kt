/*
 * Renders the account page: name and phone, a balance and, when a referral code exists, two
 * tap-to-copy invitation links and a tap-to-copy VLESS link. The page keeps three pieces of
 * Compose state (balance, referral code and VLESS text) and hands them once to fetchAccountProfile
 * when it enters composition, re-rendering as those values change. updateVlessDisplayString turns
 * the stored Xray settings into a one-line VLESS string and writes it into a MutableState, so any
 * composable reading that state updates.
 */
package com.example.microsmart

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.microsmart.utils.XrayConfigStorage
import java.util.Locale

// Builds the VLESS share link from the stored Xray settings.
internal fun updateVlessDisplayString(context: Context, configState: MutableState<String>) {
    // All eight settings are read up front from XrayConfigStorage on the calling thread. The uuid,
    // address and port always go into the link, even when empty, while the remaining values are
    // optional.
    val uuid = XrayConfigStorage.getUuid(context)
    val address = XrayConfigStorage.getAddress(context)
    val port = XrayConfigStorage.getPort(context)
    val pbk = XrayConfigStorage.getPubKey(context)
    val sni = XrayConfigStorage.getSni(context)
    val sid = XrayConfigStorage.getShortId(context)
    val spx = XrayConfigStorage.getSpiderX(context)
    val flow = XrayConfigStorage.getFlow(context)

    val sb = StringBuilder()
    sb.append("vless://")
    sb.append(uuid)
    sb.append("@")
    sb.append(address)
    sb.append(":")
    sb.append(port)
    // The query always opens with these fixed keys, so every later parameter is joined with "&"
    // and never needs its own "?".
    sb.append("?type=tcp&encryption=none&security=reality")

    // Each optional parameter is left out entirely when its stored value is empty, rather than
    // emitted with an empty value.
    if (pbk.isNotEmpty()) {
        sb.append("&pbk=")
        sb.append(pbk)
    }

    // The fingerprint is fixed and present in every link, whatever the stored settings are.
    sb.append("&fp=chrome")

    if (sni.isNotEmpty()) {
        sb.append("&sni=")
        sb.append(sni)
    }
    if (sid.isNotEmpty()) {
        sb.append("&sid=")
        sb.append(sid)
    }
    if (spx.isNotEmpty()) {
        sb.append("&spx=")
        // Only spiderX is percent-encoded, because as a path it can hold "/", "?" or "&", which
        // would otherwise break the query. The other values are appended exactly as stored.
        sb.append(Uri.encode(spx))
    }
    if (flow.isNotEmpty()) {
        sb.append("&flow=")
        sb.append(flow)
    }

    // The label after "#" is fixed and goes last, since everything after "#" is a fragment rather
    // than part of the query.
    sb.append("#Example-Reality")
    // Assigning the state value triggers recomposition of any composable that reads configState,
    // such as the VLESS text on the page below.
    configState.value = sb.toString()
}

/**
 * Содержимое страницы "Настройки аккаунта".
 */
@Composable
fun ColumnScope.AccountSettingsContent(
    context: Context,
    userName: String,
    userPhone: String
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Имя и телефон
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text("Имя", style = MaterialTheme.typography.bodySmall, color = Color.Gray)
            Text(userName, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Bold)
        }
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)

        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text("Номер телефона", style = MaterialTheme.typography.bodySmall, color = Color.Gray)
            Text(userPhone, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Bold)
        }

        // Баланс и реферальная ссылка
        val balanceState = remember { mutableStateOf<Double?>(0.0) }
        // The referral code starts from the locally stored value, so the links can show before the
        // profile fetch finishes, which may then replace it. Values held by remember survive
        // recomposition but start over when the page leaves composition.
        val myRefState = remember { mutableStateOf(CredentialsManager.getMyReferralCode(context)) }
        val configState = remember { mutableStateOf("") }

        // Runs once when this content enters composition, so storage and the server profile are
        // read again each time the page is shown. Until it finishes, configState is empty.
        LaunchedEffect(Unit) {
            fetchAccountProfile(context, configState, myRefState, balanceState)
        }

        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text("Баланс", style = MaterialTheme.typography.bodySmall, color = Color.Gray)
            // Locale.US fixes the decimal point whatever the device locale is, so a balance of
            // 12.5 shows as "12.50 CHTL" and not "12,50 CHTL" under a Russian locale.
            Text(
                String.format(Locale.US, "%.2f CHTL", balanceState.value),
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.Bold
            )
        }

        // This whole block, including the VLESS link, stays hidden while the referral code is
        // blank. A user without a code therefore sees neither the invitation links nor the VLESS
        // settings.
        if (myRefState.value.isNotBlank()) {
            // weight(1f, false) comes from the outer Column's scope. The block takes at most the
            // remaining height without being forced to fill it, and verticalScroll lets its
            // content scroll within that space instead of overflowing.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f, false)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Both links put the referral code, unencoded, as the last path segment. They are
                // rebuilt on every recomposition, so they follow any change to myRefState.
                val refLink = "https://api.app.example/updates/${myRefState.value}"
                val refLinkRu = "https://ru.app.example/updates/${myRefState.value}"
                // The clipboard manager is read here during composition because a CompositionLocal
                // cannot be read inside the click lambda.
                val clipboardManager = LocalClipboardManager.current

                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Text(
                        "Ссылка для приглашения (нажмите для копирования)",
                        style = MaterialTheme.typography.bodySmall,
                        color = Color.Gray
                    )
                    Text(
                        refLink,
                        color = MaterialTheme.colorScheme.secondary,
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = FontWeight.Normal,
                        modifier = Modifier.clickable {
                            // The click copies exactly the link shown and confirms with a short
                            // toast. The RU link below follows the same pattern.
                            clipboardManager.setText(AnnotatedString(refLink))
                            Toast.makeText(context, "Ссылка скопирована!", Toast.LENGTH_SHORT).show()
                        }
                    )
                }

                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Text(
                        "Ссылка для приглашения RU (нажмите для копирования)",
                        style = MaterialTheme.typography.bodySmall,
                        color = Color.Gray
                    )
                    Text(
                        refLinkRu,
                        color = MaterialTheme.colorScheme.secondary,
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = FontWeight.Normal,
                        modifier = Modifier.clickable {
                            clipboardManager.setText(AnnotatedString(refLinkRu))
                            Toast.makeText(context, "Ссылка скопирована!", Toast.LENGTH_SHORT).show()
                        }
                    )
                }

                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Text(
                        "Настройки VLESS (нажмите для копирования)",
                        style = MaterialTheme.typography.bodySmall,
                        color = Color.Gray
                    )
                    Text(
                        configState.value,
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.clickable {
                            // configState.value is read at click time, so the click copies
                            // whatever text is current. Before the profile fetch fills it, that is
                            // an empty string.
                            clipboardManager.setText(AnnotatedString(configState.value))
                            Toast.makeText(context, "Настройки VLESS скопированы!", Toast.LENGTH_SHORT).show()
                        }
                    )
                }
            }
        }
    }
}
