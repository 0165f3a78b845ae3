/*
 * Draws the plan list in Compose and buys a plan on tap. Plans load once when the composable
 * enters. While the value is null the heading shows a waiting text, and a failed load becomes an
 * empty list, so the heading changes and no rows show. Each tap runs the purchase in the
 * composition's scope, puts the answer in status below the list, then refreshes the activity-wide
 * AccountViewModel.
 */
package user

import account.AccountViewModel
import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModelProvider
import com.norvevo.nextmovie.api.AccountApi
import com.norvevo.nextmovie.api.Api
import com.norvevo.nextmovie.api.Plan
import com.norvevo.nextmovie.api.reason
import com.norvevo.nextmovie.ui.user.BuySubscriptionFragment
import kotlinx.coroutines.launch

/** The backend's plans; tapping one asks to buy it, shows the answer (unpaid: no gateway) and reloads the account. */
@Composable
fun SubscriptionContent(fragment: BuySubscriptionFragment) {
    val plans by produceState<List<Plan>?>(null) {
        value = try { Api.create<AccountApi>().plans().data } catch (e: Exception) { emptyList() }
    }
    var status by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    val style = TextStyle(Color.White, 16.sp)
    Column(Modifier.fillMaxSize().background(Color(0xFF121212)).padding(16.dp)) {
        BasicText(if (plans == null) "در حال دریافت..." else "خرید اشتراک", style = style.copy(fontSize = 20.sp))
        plans?.forEach { plan ->
            BasicText("${plan.title}: ${plan.days} روز، ${plan.price} تومان", style = style,
                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp).background(Color(0xFF1E1E1E)).clickable {
                    scope.launch {
                        status = try {
                            // A null message clears the status line instead of keeping the
                            // previous text.
                            Api.create<AccountApi>().purchase(mapOf("plan_id" to plan.id)).message ?: ""
                        } catch (e: Exception) {
                            e.reason()
                        }
                        // This runs after success and failure alike, so the account reflects
                        // whatever the backend now holds.
                        ViewModelProvider(fragment.requireActivity())[AccountViewModel::class.java].getMe()
                    }
                }.padding(16.dp))
        }
        BasicText(status, style = style.copy(Color(0xFFFFB300)))
    }
}
