package com.example.microsmart

import android.os.Looper
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

/**
 * The start: Robolectric hosts the app. It starts stubs/server on 127.0.0.1, points ApiClient at it,
 * launches MyApplication and MainActivity and prints the texts the screen shows.
 * Run: mvn -B test -Dtest=StartApp
 */
@RunWith(AndroidJUnit4::class)
class StartApp {
    private fun texts(node: SemanticsNode, out: MutableList<String>) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { out += "[${it.text}]" }
        node.children.forEach { texts(it, out) }
    }

    @Test
    fun start() {
        StubServer.start().use { server ->
            ApiClient.baseUrl = server.baseUrl
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
            val root = (content.getChildAt(0) as ComposeView).getChildAt(0) as ViewRootForTest
            val seen = mutableListOf<String>()
            texts(root.semanticsOwner.unmergedRootSemanticsNode, seen)
            println("Screen shows:\n" + seen.joinToString("\n") { "  $it" })
        }
    }
}
