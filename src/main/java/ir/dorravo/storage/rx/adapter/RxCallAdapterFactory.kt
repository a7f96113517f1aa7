package ir.dorravo.storage.rx.adapter

import io.reactivex.rxjava3.core.Scheduler
import retrofit2.CallAdapter
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory

object RxCallAdapterFactory {
    fun createWithScheduler(scheduler: Scheduler): CallAdapter.Factory =
        RxJava3CallAdapterFactory.createWithScheduler(scheduler)
}
