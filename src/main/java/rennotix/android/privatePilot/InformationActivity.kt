/*
 * Shows the disclaimer string resource as one padded text view, with the screen titled Disclaimer
 * and no other controls.
 */
package rennotix.android.privatePilot

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class InformationActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "Disclaimer"
        setContentView(TextView(this).apply { setPadding(32, 32, 32, 32); setText(R.string.disclaimer) })
    }
}
