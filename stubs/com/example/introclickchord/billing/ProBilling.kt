// Stand-in for the app store's billing service, which is not rebuilt here: it connects to no
// store, and every purchase and restore answers unpaid. Only a test's own call to
// answerPaidForTest(true) makes it answer paid; nothing in the app calls that.
package com.example.introclickchord.billing

object ProBilling {
    @Volatile private var paid = false

    fun answerPaidForTest(value: Boolean) {
        paid = value
    }

    fun purchasePro(onResult: (paid: Boolean) -> Unit) = onResult(paid)

    fun restorePurchases(onResult: (paid: Boolean) -> Unit) = onResult(paid)
}
