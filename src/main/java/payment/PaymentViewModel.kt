package payment

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import base.BaseViewModel
import com.norvevo.nextmovie.models.movie.LastPlay

/** Activity scoped: the last play that PreparePlayFragment hands to the player. MovieFragment sets baseViewModel. */
class PaymentViewModel : ViewModel() {
    lateinit var baseViewModel: BaseViewModel
    val lastPayDataTmp = MutableLiveData<LastPlay?>()
}
