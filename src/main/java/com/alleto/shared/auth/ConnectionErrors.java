/*
 * Turns a network Throwable into a French player message by testing its cause chain in a fixed
 * order: SSL/TLS first, then unknown host, then refused connection, and otherwise a generic
 * network error.
 */
package com.alleto.shared.auth;

import com.alleto.shared.GameBranding;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.Locale;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

/** Maps low-level network errors to short French messages for players. */
public final class ConnectionErrors {

    private ConnectionErrors() {}

    /**
     * Walks t and each of its causes, matching SSL exception types or message text such as
     * "certificate" or "tls" without regard to case, so any message containing those words counts
     * as an SSL failure.
     */
    public static boolean isSslFailure(Throwable t) {
        for (Throwable c = t; c != null; c = c.getCause()) {
            if (c instanceof SSLHandshakeException || c instanceof SSLException) {
                return true;
            }
            String msg = c.getMessage();
            if (msg != null) {
                String lower = msg.toLowerCase(Locale.ROOT);
                if (lower.contains("handshake_failure")
                    || lower.contains("sslhandshake")
                    || lower.contains("certificate")
                    || lower.contains("tls")) {
                    return true;
                }
            }
        }
        return false;
    }

    public static String toFrenchUserMessage(Throwable t) {
        if (t == null) return "Erreur de connexion inconnue.";
        // Detail always comes from the outermost throwable and falls back to its simple class name
        // when the message is null.
        String detail = t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName();
        // SSL is tested before the host and connect causes, so a chain holding both an
        // SSLException and a ConnectException reports the SSL message.
        if (isSslFailure(t)) {
            return "Connexion sécurisée impossible (SSL/TLS). "
                + "Réinstallez la dernière version du launcher " + GameBranding.DISPLAY_NAME + ". "
                + "Si le problème persiste, vérifiez pare-feu ou antivirus (inspection HTTPS). "
                + "Détail : " + detail;
        }
        if (hasCause(t, UnknownHostException.class)) {
            return "Serveur introuvable — vérifiez votre connexion Internet. Détail : " + detail;
        }
        if (hasCause(t, ConnectException.class)) {
            return "Impossible de joindre le serveur — pare-feu ou serveur hors ligne. Détail : " + detail;
        }
        return "Erreur réseau : " + detail;
    }

    private static boolean hasCause(Throwable t, Class<? extends Throwable> type) {
        for (Throwable c = t; c != null; c = c.getCause()) {
            if (type.isInstance(c)) return true;
        }
        return false;
    }
}
