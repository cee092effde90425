package uts.sdk.modules.pelronixCallUikit

import org.junit.Test

class NativeCallTest {
    @Test
    fun showAndHideNativeCallAreCallableNoOpsOnAndroid() {
        showNativeCallByJs("call-1")
        hideNativeCallByJs("call-1")
    }
}
