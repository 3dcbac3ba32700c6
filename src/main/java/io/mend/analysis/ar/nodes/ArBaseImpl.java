/*
 * Base for node implementations. Each node takes a unique id from a shared counter when
 * constructed, and equality and hashing depend only on that id. A proxy is created lazily once per
 * node and passed through a shared canonifier, and proxy changes are guarded by the node's own
 * monitor.
 */
package io.mend.analysis.ar.nodes;

import io.mend.analysis.DebugHelper;
import io.mend.core.util.SynchronizedCanonifier;

import java.util.concurrent.atomic.AtomicInteger;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public abstract class ArBaseImpl implements ArBase {

    /**
     * Shared by all nodes. setProxy removes a replaced proxy from it before registering the new
     * one.
     */
    private static final SynchronizedCanonifier<ArBaseProxy> PROXY_CANONIFIER = new SynchronizedCanonifier<>();

    protected transient ArBaseProxy proxy;
    public static final AtomicInteger runningId = new AtomicInteger(0);

    @Getter
    private final int id;
    private final int hash;

    public ArBaseImpl() {
        // getAndIncrement gives each node a distinct id even when nodes are built concurrently.
        // The first node gets 0.
        this.id = runningId.getAndIncrement();
        // Computed once. For example, id 3 gives 123, and equal ids always give equal hashes,
        // which matches equals.
        this.hash = 41 * this.id;

        DebugHelper.determinismCheck("new {} with id {}", this.getClass().getName(), this.id);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ArBaseImpl)) {
            return false;
        }

        ArBaseImpl other = (ArBaseImpl) obj;
        return this.id == other.getId();
    }

    @Override
    public int hashCode() {
        return this.hash;
    }

    @Override
    public void setProxy(ArBaseProxy newProxy) {
        synchronized (this) {
            if (null != this.proxy) {
                PROXY_CANONIFIER.remove(this.proxy);
            }

            // A null argument clears the proxy without touching the canonifier.
            this.proxy = null == newProxy ? newProxy : PROXY_CANONIFIER.get(newProxy);
        }
    }

    @Override
    public ArBaseProxy getOrCreateProxy() {
        // fast path
        if (null != this.proxy) {
            return this.proxy;
        }

        synchronized (this) {
            // Checked again under the lock so that two threads that both missed the fast path
            // create only one proxy.
            if (this.proxy == null) {
                ArBaseProxy proxy = createProxy();
                if (proxy == null) {
                    log.warn("Concurrency: newProxy is null for Object: {}. File: {}", this.getClass().getSimpleName(), getArFileOrNull().getFilepath());
                }
                this.proxy = PROXY_CANONIFIER.get(proxy);
            }

            if (this.proxy == null) {
                log.warn("Concurrency: Failed to get or create proxy for Object: {}. File: {}", this.getClass().getSimpleName(), getArFileOrNull().getFilepath());
            }
            return this.proxy;
        }
    }

    @Override
    public ArBase getArBaseImpl() {
        return this;
    }
}
