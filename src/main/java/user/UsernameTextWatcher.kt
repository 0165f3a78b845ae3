/*
 * Re-checks the username on every edit and sets or clears the error on the layout with id
 * etUsername.
 */
package user

import android.text.Editable
import android.text.TextWatcher
import com.google.android.material.textfield.TextInputLayout
import com.nextappstm.nextmovie.R
import com.norvevo.nextmovie.ui.user.EditProfileFragment

/** Shows under the username field, as it is typed, why it breaks the username rules. */
class UsernameTextWatcher(private val fragment: EditProfileFragment) : TextWatcher {
    override fun afterTextChanged(s: Editable?) {
        // An empty field shows no error, and when the fragment has no view yet the safe calls make
        // this do nothing.
        fragment.view?.findViewById<TextInputLayout>(R.id.etUsername)?.error =
            if (s.isNullOrEmpty() || fragment.isValidUsername()) null else fragment.getString(R.string.username_rules)
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
}
