/*
 * Extension properties give any Activity typed access to the titleRight, tvQuestion and etQuestion
 * views, calling findViewById on every read, so nothing is cached.
 */
package kotlinx.android.synthetic.main.activity_password_question

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.renvovan.rainbowchat.R

val Activity.titleRight: Button get() = findViewById(R.id.titleRight)
val Activity.tvQuestion: TextView get() = findViewById(R.id.tvQuestion)
val Activity.etQuestion: EditText get() = findViewById(R.id.etQuestion)
