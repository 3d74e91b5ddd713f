/*
 * Keeps one Socket.IO connection to utils.API_SOCKET_URI for the whole process, behind a lazily
 * created singleton. The constructor registers listeners for connect, disconnect and connect error
 * that keep the volatile isConnected flag current, then starts connecting. Each successful
 * connect, including every automatic reconnect, emits "join" with the user id. Other code gets the
 * instance through getInstance, then adds listeners or sends events through subscribeToEvent and
 * emitEvent.
 */
package beep.az.client.Socket;

import android.content.Context;
import android.util.Log;

import beep.az.client.Details.UDetails;
import beep.az.client.utils;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

public class SocketManager {

    private static SocketManager instance;
    private Socket mSocket;
    /**
     * Written from the socket's event thread and read from callers' threads, hence volatile.
     */
    private volatile boolean isConnected = false;
    public UDetails uDetails;

    private SocketManager(Context context) {
        try {
            uDetails = UDetails.getInstance(context);

            IO.Options options = new IO.Options();
            // forceNew gives this socket its own connection manager, and reconnection lets the
            // client retry after a drop.
            options.forceNew = true;
            options.reconnection = true;
            // If the URI is rejected, mSocket stays null and every method that uses it throws
            // NullPointerException.
            mSocket = IO.socket(utils.API_SOCKET_URI, options);

            mSocket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
                @Override
                public void call(Object... objects) {
                    // Runs on every connect, so the server receives "join" again after each
                    // reconnect.
                    emitJoinEvent();
                    isConnected = true;
                    Log.e("o-SOCKET", "CONNECTED-");
                }
            });

            mSocket.on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
                @Override
                public void call(Object... objects) {
                    isConnected = false;
                    Log.e("o-SOCKET", "DISCONNECTED");
                }
            });

            mSocket.on(Socket.EVENT_CONNECT_ERROR, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    isConnected = false;
                    Log.e("o-SOCKET", "CONNECTION ERROR");
                }
            });

            if (!mSocket.connected()) {
                mSocket.connect();
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    public static SocketManager getInstance(Context context) {
        // Only the first caller's context is used; later contexts are ignored.
        if (instance == null) {
            instance = new SocketManager(context);
        }
        return instance;
    }

    public void subscribeToEvent(String action, Emitter.Listener listener) {
        // Listeners accumulate on the socket, and nothing here removes them.
        mSocket.on(action, listener);
    }

    public void emitEvent(String action, JSONObject jsonObject) {
        mSocket.emit(action, jsonObject);
    }

    public void disconnect() {
        // The cached instance is kept, so later getInstance calls return this disconnected socket
        // without reconnecting.
        mSocket.disconnect();
        isConnected = false; // Update the flag when manually disconnecting
    }

    public boolean isConnected() {
        return isConnected; // Return the connection status
    }

    private void emitJoinEvent() {
        try {
            JSONObject jsonObject = new JSONObject();
            // The id is sent as a string.
            jsonObject.put("id", String.valueOf(uDetails.getUId()));
            mSocket.emit("join", jsonObject);
            Log.d("o-socket", "join: " + jsonObject);
        } catch (JSONException e) {
            Log.e("o-socket", "ERROR - " + e.getMessage());
        }
    }
}
