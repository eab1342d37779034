/*
 * Finds the installed version of an adapter off the main thread, to report whether the adapter is
 * present. The version is looked up first in the versions provider, keyed by the adapter's first
 * class name. If that fails, it is read from that package's BuildConfig through reflection, and if
 * neither yields a value the adapter is reported missing.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.shared.infrastructure.networkstatus

import com.drabenex.xmediator.core.infrastructure.providers.AdapterVersionsProvider
import com.drabenex.xmediator.core.utils.CoroutineDispatchers
import com.weldedor.android.xmediator.core.debuggingsuite.shared.domain.AdapterStatusMapperService
import com.weldedor.android.xmediator.core.debuggingsuite.shared.domain.model.AdapterInformation
import com.weldedor.android.xmediator.core.debuggingsuite.shared.domain.model.AdapterStatus
import kotlinx.coroutines.withContext

internal class ReflectionAdapterStatusMapperService(
    private val adapterVersionsProvider: AdapterVersionsProvider,
    private val coroutineDispatchers: CoroutineDispatchers
) : AdapterStatusMapperService {

    override suspend fun mapStatus(information: AdapterInformation): AdapterStatus = withContext(coroutineDispatchers.background.value) {
        // An empty classnames list makes first() throw here, outside the try below, so that
        // exception reaches the caller.
        adapterVersionsProvider.getAdapterVersions()[information.classnames.first()]?.let {
            AdapterStatus.Successful(
                id = information.id,
                version = it.substringBeforeLast("."),
                verboseVersion = it
            )
        } ?: try {
            (Class.forName("${information.classnames.first()}.BuildConfig")
                .getField("VERSION_NAME")
                .get(null) as String).let {
                    AdapterStatus.Successful(information.id, version = it.substringBeforeLast("."), verboseVersion = it)
                }
        } catch (_: Throwable) {
            // Every failure of the reflective path ends here: the class or field is not found, or
            // the value is null or not a String and fails the cast.
            AdapterStatus.MissingAdapter(information.id)
        }
    }
}
