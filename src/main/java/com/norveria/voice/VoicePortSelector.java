/*
 * Binds to the first free loopback port from 47811 up to 47840, moving to the next port only when
 * an attempt fails with the port in use. Each attempt takes a ticket, and a callback whose ticket
 * is no longer current, or that arrives after close, is ignored.
 */
package com.norveria.voice;

/** Small lifecycle owner for the adjacent-loopback-port contract. */
public final class VoicePortSelector implements AutoCloseable {
    public interface Attempt { void close(); }
    public interface Listener { void ready(); void failed(boolean portInUse); }
    public interface Binder { Attempt bind(int port, Listener listener); }
    public interface Observer { void ready(int port); void failed(); }

    private final Binder binder;
    private final Observer observer;
    private Attempt active;
    private long ticket;
    private boolean stopped = true;

    public VoicePortSelector(Binder binder, Observer observer) {
        this.binder = binder;
        this.observer = observer;
    }

    public void start() {
        close();
        stopped = false;
        tryPort(47811);
    }

    private void tryPort(int port) {
        // Listener callbacks may run during bind itself; a synchronous failure moves to the next
        // port and bumps the ticket.
        long attemptTicket = ++ticket;
        Attempt attempt = binder.bind(port, new Listener() {
            @Override
            public void ready() {
                if (!stopped && attemptTicket == ticket) observer.ready(port);
            }

            @Override
            public void failed(boolean portInUse) {
                if (stopped || attemptTicket != ticket) return;
                Attempt old = active; active = null;
                if (old != null) old.close();
                if (portInUse && port < 47840) tryPort(port + 1);
                else { stopped = true; ++ticket; observer.failed(); }
            }
        });
        // The ticket check catches that case and closes the attempt returned for the port already
        // abandoned.
        if (stopped || attemptTicket != ticket) { if (attempt != null) attempt.close(); return; }
        active = attempt;
    }

    @Override
    public void close() {
        // Incrementing the ticket turns any late callback from the closed attempt into a no-op.
        stopped = true; ++ticket;
        Attempt old = active; active = null;
        if (old != null) old.close();
    }
}
