/*
 * Extension properties expose the etArea, etPhone and etCode fields and the btnVerify and btnOk
 * buttons on any Activity, each read doing a fresh findViewById lookup by id.
 */
package kotlinx.android.synthetic.main.activity_phone

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import com.renvovan.rainbowchat.R

val Activity.etArea: EditText get() = findViewById(R.id.etArea)
val Activity.etPhone: EditText get() = findViewById(R.id.etPhone)
val Activity.etCode: EditText get() = findViewById(R.id.etCode)
val Activity.btnVerify: Button get() = findViewById(R.id.btnVerify)
val Activity.btnOk: Button get() = findViewById(R.id.btnOk)
