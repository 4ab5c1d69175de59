package com.m123.chat.android.library.http.contact;

import com.m123.chat.android.library.http.core.LoggedRequest;
import com.m123.chat.android.library.http.saxHandler.SaxEmptyHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;

import org.xml.sax.XMLReader;

/**
 * Ajout d'un volatile sur la liste des contacts
 *
 */
public class AddContact extends LoggedRequest {

    private static final String HTTP_FUNCTION_BUDDY = "buddy/add";
    private static final String HTTP_FUNCTION_BLOCKED = "blacklist/add";

    private final SaxEmptyHandler saxHandler;

    /**
     * Le constructeur prenant en compte tous les paramètres.
     * @param service {@link String} l'adresse où se trouve la webappli chat sur le serveur.
     * @param sessionIdentifier {@link String} l'identifiant de la session entre android et le serveur.
     * @param type de l'ajout; contact ou bloqué.
     * @param profileId l'id du Profil voulant ajouter.
     * @param volatileId l'id du volatile voulant être ajouté.
     */
    public AddContact(String service, String sessionIdentifier, int type, int profileId, long volatileId) {
        // Any type other than 0 selects the blacklist endpoint, so 1 or any unexpected value
        // blocks the volatile rather than adding it as a buddy.
        super(type == 0 ? HTTP_FUNCTION_BUDDY : HTTP_FUNCTION_BLOCKED, sessionIdentifier, service);
        saxHandler = new SaxEmptyHandler();
        // Ids of zero or less are left out of the request instead of being sent.
        if (profileId > 0)
            addArguments("profileId", Integer.toString(profileId));
        if (volatileId > 0)
            addArguments("volatileId", Long.toString(volatileId));
    }

    @Override
    public void beforeParsing(XMLReader reader) {
        reader.setContentHandler(saxHandler);
    }

    /**
     * Nothing is read from the response, so this object reports no outcome.
     */
    @Override
    public void afterParsing() {
    }

    @Override
    public SaxHandler getSaxHandler() {
        return saxHandler;
    }
}
