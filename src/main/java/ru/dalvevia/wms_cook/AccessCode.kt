/*
 * Shows a digits-only code entry screen and checks the code by POSTing it, together with the
 * device's Android ID, to a backend, calling onAccessGranted when it is accepted. The composable
 * keeps the typed code, the error text, a loading flag and an attempt counter in remembered state.
 * A button click reads the device ID, runs sendCodeToBackend on the IO dispatcher, then switches
 * to Main to update that state. The backend accepts the code only when the response body is
 * exactly "true". Any exception counts as a rejection.
 */
package ru.dalvevia.wms_cook

import android.content.Context
import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun AccessCode(context: Context, onAccessGranted: () -> Unit) {
    var code by remember { mutableStateOf("") }
    var requestError by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(false) }
    // Counts clicks that actually sent a request. It resets to 0 only on success, and it also
    // resets if the composable leaves composition, because it is only remembered.
    var attemptCount by remember { mutableStateOf(0) }

    Column(
        Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // An edit is dropped whole if any character is not a digit, so pasting "12a" keeps the
        // previous value. Clearing the field is allowed because all() is true on an empty string.
        OutlinedTextField(
            value = code,
            onValueChange = { input ->
                if (input.all { it.isDigit() }) {
                    code = input // Передаем только если строка содержит только цифры
                }
            },
            label = { Text("Введите код") },
            modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
        )

        Spacer(modifier = Modifier.height(16.dp))
        Button(
            onClick = {
                if (attemptCount >= 7) {
                    // The check comes before the increment, so counts 0 through 6 each send a
                    // request, and the eighth click sees 7 and only shows this message.
                    requestError = "Слишком много попыток"
                    return@Button
                }

                attemptCount++
                loading = true
                requestError = null
                val deviceId = getDeviceId(context)

                CoroutineScope(Dispatchers.IO).launch {
                    val success = sendCodeToBackend(code, deviceId)
                    // The state changes after the network call are made back on the Main
                    // dispatcher.
                    withContext(Dispatchers.Main) {
                        loading = false
                        if (success) {
                            requestError = null
                            attemptCount = 0
                            onAccessGranted()
                        } else {
                            requestError = "Код неправильный"
                        }
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = code.isNotBlank() && !loading
        ) {
            Text(if (loading) "Загрузка..." else "Войти")
        }

        Spacer(modifier = Modifier.height(16.dp))
        requestError?.let {
            Text(it, color = Color.Red)
        }
    }
}

suspend fun sendCodeToBackend(code: String, deviceId: String): Boolean {
    try {
        // The base address comes from the backend.url system property when it is set, and the
        // fixed path is appended to it.
        val url = URL(System.getProperty("backend.url", "https://backend.example") + "/api/mobile-access")
        val connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.setRequestProperty("Content-Type", "application/json")
        connection.doOutput = true

        // The code goes in as a JSON string, so a leading zero stays.
        val jsonBody = """
            {
                "code": "$code",
                "deviceId": "$deviceId"
            }
        """.trimIndent()

        connection.outputStream.use { os ->
            os.write(jsonBody.toByteArray(Charsets.UTF_8))
        }

        val responseCode = connection.responseCode
        // For an error status such as 404 or 500, inputStream throws, so the catch below returns
        // false.
        val response = connection.inputStream.bufferedReader().use { it.readText() }
        Log.d("API", "responseCode $responseCode")
        Log.d("API", "response $response")
        Log.d("API", "deviceId $deviceId")
        // The comparison is exact, so a body of "true\n" or "True" counts as a rejection.
        return response == "true"
    } catch (e: Exception) {
        e.printStackTrace()
        return false
    }
}

fun getDeviceId(context: Context): String {
    // The value is the ANDROID_ID from secure settings, sent as deviceId in the request body.
    return android.provider.Settings.Secure.getString(context.contentResolver, android.provider.Settings.Secure.ANDROID_ID)
}
