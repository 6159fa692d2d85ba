package com.dralerix.mixin.compat;

import com.dralerix.core.DeferredHttpClient;

import java.net.http.HttpClient;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * ProbeJS's shared HTTP client is built on its first request instead of at class load.
 */
@Pseudo
@Mixin(targets = "com.probejs.ProbeJS", remap = false)
public abstract class ProbeJsHttpClientMixin
{
    /**
     * Only the newHttpClient call in the static initializer is replaced. require = 0 leaves a
     * ProbeJS without that call untouched.
     */
    @Redirect(method = "<clinit>", at = @At(value = "INVOKE", target = "Ljava/net/http/HttpClient;newHttpClient()Ljava/net/http/HttpClient;"), require = 0)
    private static HttpClient dralerix$deferHttpClient()
    {
        return DeferredHttpClient.create();
    }
}
