package user

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import base.BaseViewModel
import com.norvevo.nextmovie.api.AccountApi
import com.norvevo.nextmovie.api.Api
import com.norvevo.nextmovie.api.Profile
import com.norvevo.nextmovie.api.request

class ProfileViewModel : ViewModel() {
    lateinit var baseViewModel: BaseViewModel
    val loading = MutableLiveData(false)
    val account = MutableLiveData<Profile?>()
    val reminders = MutableLiveData<List<String>>()

    fun getProfile() = request(baseViewModel, loading) { account.value = Api.create<AccountApi>().profile().data }

    /** The reminders for an account of this age; an answer for an age that is no longer the profile's is dropped. */
    fun upComingReminders(age: Int) = request(baseViewModel) {
        Api.create<AccountApi>().reminders(age).data.let { if (account.value?.age == age) reminders.value = it }
    }
}
