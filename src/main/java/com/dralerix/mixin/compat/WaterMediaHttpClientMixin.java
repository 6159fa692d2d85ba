/*
 * Swaps the build() call in the downloader's constructor for a deferred client that receives the
 * builder itself, so the settings applied to the builder carry over.
 */
package com.dralerix.mixin.compat;

import com.dralerix.core.DeferredHttpClient;

import java.net.http.HttpClient;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * The YouTube downloader's HTTP client is built from its configured builder on first use.
 */
@Pseudo
@Mixin(targets = "org.watermedia.youtube.patch.YouTubePatch$WaterMediaDownloader", remap = false)
public abstract class WaterMediaHttpClientMixin
{
    @Redirect(method = "<init>", at = @At(value = "INVOKE", target = "Ljava/net/http/HttpClient$Builder;build()Ljava/net/http/HttpClient;"), require = 0)
    private HttpClient dralerix$deferHttpClient(HttpClient.Builder builder)
    {
        return DeferredHttpClient.create(builder);
    }
}
