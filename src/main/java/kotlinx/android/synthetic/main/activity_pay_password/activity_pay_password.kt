/*
 * Extension properties on Activity look up the passwordInput and tvMessage views by id on each
 * read; nothing is cached.
 */
package kotlinx.android.synthetic.main.activity_pay_password

import android.app.Activity
import android.widget.TextView
import com.normerex.view.PasswordInput
import com.renvovan.rainbowchat.R

val Activity.passwordInput: PasswordInput get() = findViewById(R.id.passwordInput)
val Activity.tvMessage: TextView get() = findViewById(R.id.tvMessage)
