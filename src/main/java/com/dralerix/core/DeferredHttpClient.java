/*
 * An HttpClient that postpones building the real client until the first call to any of its
 * methods, then forwards every call to that one instance. The factory is either
 * HttpClient::newHttpClient or a given builder's build. client() creates the delegate once even
 * when first calls race, and if the factory throws, nothing is stored and the next call tries
 * again. Every getter, such as version() or proxy(), forces creation just as send does.
 */
package com.dralerix.core;

import java.io.IOException;
import java.net.Authenticator;
import java.net.CookieHandler;
import java.net.ProxySelector;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

public final class DeferredHttpClient extends HttpClient {
    private final Supplier<HttpClient> factory;
    /**
     * Volatile so the unlocked read in client() sees a fully constructed client published by
     * another thread.
     */
    private volatile HttpClient delegate;

    private DeferredHttpClient(Supplier<HttpClient> factory) {
        this.factory = factory;
    }

    public static HttpClient create() {
        return new DeferredHttpClient(HttpClient::newHttpClient);
    }

    /**
     * The builder is captured by reference and built only on first use, so changes made to it
     * before then still take effect.
     */
    public static HttpClient create(HttpClient.Builder builder) {
        return new DeferredHttpClient(builder::build);
    }

    /**
     * Reports whether any call has forced creation yet, without forcing it.
     */
    boolean delegateInitialized() {
        return this.delegate != null;
    }

    @Override
    public Optional<CookieHandler> cookieHandler() {
        return this.client().cookieHandler();
    }

    @Override
    public Optional<Duration> connectTimeout() {
        return this.client().connectTimeout();
    }

    @Override
    public Redirect followRedirects() {
        return this.client().followRedirects();
    }

    @Override
    public Optional<ProxySelector> proxy() {
        return this.client().proxy();
    }

    @Override
    public SSLContext sslContext() {
        return this.client().sslContext();
    }

    @Override
    public SSLParameters sslParameters() {
        return this.client().sslParameters();
    }

    @Override
    public Optional<Authenticator> authenticator() {
        return this.client().authenticator();
    }

    @Override
    public Version version() {
        return this.client().version();
    }

    @Override
    public Optional<Executor> executor() {
        return this.client().executor();
    }

    @Override
    public <T> HttpResponse<T> send(HttpRequest request, HttpResponse.BodyHandler<T> responseBodyHandler)
            throws IOException, InterruptedException {
        return this.client().send(request, responseBodyHandler);
    }

    @Override
    public <T> CompletableFuture<HttpResponse<T>> sendAsync(HttpRequest request, HttpResponse.BodyHandler<T> responseBodyHandler) {
        return this.client().sendAsync(request, responseBodyHandler);
    }

    @Override
    public <T> CompletableFuture<HttpResponse<T>> sendAsync(
            HttpRequest request,
            HttpResponse.BodyHandler<T> responseBodyHandler,
            HttpResponse.PushPromiseHandler<T> pushPromiseHandler
    ) {
        return this.client().sendAsync(request, responseBodyHandler, pushPromiseHandler);
    }

    // Builds the real client on first use, double-checked under the instance lock
    private HttpClient client() {
        HttpClient client = this.delegate;
        if (client != null) {
            return client;
        }
        synchronized (this) {
            // Checked again under the lock so a thread that lost the race does not build a second
            // client; an exception from the factory leaves the field null.
            if (this.delegate == null) {
                this.delegate = this.factory.get();
            }
            return this.delegate;
        }
    }
}
