/*
 * Asks for confirmation in a dialog. Reset clears every completed-question set and raises
 * Storage.needToReset. The activity finishes whenever the dialog is dismissed, whichever button
 * closed it.
 */
package rennotix.android.privatePilot

import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

class ResetProgressActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AlertDialog.Builder(this)
            .setMessage("Reset the progress of every category?")
            .setPositiveButton("Reset") { _, _ ->
                Storage.resetProgress(this)
                Storage.needToReset = true
            }
            .setNegativeButton("Cancel", null)
            .setOnDismissListener { finish() }
            .show()
    }
}
