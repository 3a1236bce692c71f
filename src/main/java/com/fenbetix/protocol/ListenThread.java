/*
 * Pulls decoded objects from its Session in a loop and hands them to the session's listeners until
 * receiveObject returns null or throws an IOException. An array is cast element by element to Msg
 * and delivered as one batch, and a single object goes out as a one-element array. A receive error
 * becomes an ErrorMsg for the listeners unless the session was closed on purpose.
 */
package com.fenbetix.protocol;

import com.fenbetix.util.Logger;

import java.io.IOException;
import java.net.SocketException;

/**
 * This class performs the task of taking incoming responses.
 */

class ListenThread extends Thread {
    Session session;

    ListenThread(Session session) {
        this.session = session;
    }

    public void run() {
        Logger.debug("ListenThread started......");
        try {
            for (;;) {
                Object o = session.receiveObject();
                if (o == null) {
                    break;
                }
                Logger.debug("ListenThread received an object, to notify listeners");
                // Arrays reach listeners in a single notifyListeners call, so each listener sees
                // every message of the batch in array order before the next listener runs.
                if (o.getClass().isArray()) {
                    Object[] oo = (Object[]) o;
                    Msg[] msgs = new Msg[oo.length];
                    for (int i = 0; i < msgs.length; i++) {
                        msgs[i] = (Msg) oo[i];
                    }
                    this.session.notifyListeners(msgs);
                } else {
                    Msg msg = (Msg) o;
                    this.session.notifyListeners(new Msg[]{msg});
                }
            }
        } catch (IOException ioe) {
            // Session.close sets state 3 before it closes the transport, so an IOException raised
            // by that close ends the thread without an ErrorMsg or a log entry.
            if (session._state != 3) {
                session.notifyListeners(new Msg[]{new ErrorMsg(ioe)});
                if (ioe instanceof SocketException) {
                    if (ioe.getMessage().indexOf("socket closed") >= 0) {
                        Logger.info("Socket closed during receiving.");
                        return;
                    }
                }
                Logger.error(ioe);
            }
        }
    }
}
