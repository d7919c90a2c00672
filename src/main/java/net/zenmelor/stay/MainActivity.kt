/*
 * Entry activity: it turns on edge-to-edge drawing, then hands its whole UI to one composable.
 */
package net.zenmelor.stay

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContent, so the content is laid out edge to edge from its first frame.
        enableEdgeToEdge()
        setContent(content = AppComposables.stayApp)
    }
}
