/*
 * Shows the access-code screen until its callback fires, then swaps it for the access-granted
 * text. The flag is held with remember, not rememberSaveable, so it starts false again whenever
 * the activity is recreated.
 */
package ru.dalvevia.wms_cook

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            var accessGranted by remember { mutableStateOf(false) }
            if (accessGranted) {
                Text("Доступ открыт")
            } else {
                // This callback is the only place the flag is set true, and nothing here sets it
                // back.
                AccessCode(this) { accessGranted = true }
            }
        }
    }
}
