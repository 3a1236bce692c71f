package com.fenbetix.protocol;

public class ListenerManager {

    private Object lock = new Object();

    /**
     * Copy-on-write array, null until the first add. Every add or remove builds a new array under
     * the lock, so it never holds null entries after an update.
     */
    protected Listener[]
            _listeners = null;

    public static boolean active;

    // --------------------------------------------------------------------
    //  Listener-related methods.
    // --------------------------------------------------------------------

    /**
     * Adds a MsgListener
     *
     * @param listener the listener to add
     */
    public void addListener(Listener listener) {
        synchronized (lock) {
            if (_listeners == null) {
                _listeners = new Listener[1];
                _listeners[0] = listener;
            } else {
                // Duplicates are found by identity (==), not equals; adding the same instance
                // twice is a no-op.
                for (int i = 0; i < _listeners.length; i++) {
                    if (_listeners[i] == listener) {
                        return;
                    }
                }
                int n = _listeners.length;
                Listener[] newListeners = new Listener[n + 1];
                System.arraycopy(_listeners, 0, newListeners, 0, n);
                newListeners[n] = listener;
                _listeners = newListeners;
            }
        }
    }

    /**
     * Removes a MsgListener
     *
     * @param listener the listener to remove
     */
    public void removeListener(Listener listener) {
        synchronized (lock) {
            if (_listeners == null) {
                return;
            }
            // Nulls every matching entry, then compacts. Removing the last listener leaves an
            // empty array, not null, so listenerExists checks the length too.
            for (int i = 0; i < _listeners.length; i++) {
                if (_listeners[i] == listener) {
                    _listeners[i] = null;
                }
            }
            int length = 0;
            for (int i = 0; i < _listeners.length; i++) {
                if (_listeners[i] != null) {
                    length++;
                }
            }
            Listener[] newListeners = new Listener[length];
            int j = 0;
            for (int i = 0; i < _listeners.length; i++) {
                if (_listeners[i] != null) {
                    newListeners[j] = _listeners[i];
                    j++;
                }
            }
            _listeners = newListeners;
        }
    }

    /**
     * Checks if any listener exists
     *
     * @return true is at least 1 listener exists
     */
    protected boolean listenerExists() {
        synchronized (lock) {
            return _listeners != null && _listeners.length > 0;
        }
    }

    /**
     * Notify all listeners for a single Msg
     *
     * @param msg the Msg that arrived
     */
    public void notifyListeners(Msg msg) {
        notifyListeners(new Msg[]{msg});
    }

    /**
     * Notify all listeners for a group of Msgs
     *
     * @param msgs the Msgs that arrived
     */
    public void notifyListeners(Msg[] msgs) {
        // Delivery runs on the caller's thread while holding the lock. Each listener gets every
        // msg in array order before the next listener is called.
        synchronized (lock) {
            if (_listeners == null) {
                return;
            }
            // a listener that adds or removes listeners changes _listeners, not this array
            Listener[] listeners = _listeners;
            for (int i = 0; i < listeners.length; i++) {
                for (int j = 0; j < msgs.length; j++) {
                    listeners[i].handleMsg(this, msgs[j]);
                }
            }
        }
    }


}
