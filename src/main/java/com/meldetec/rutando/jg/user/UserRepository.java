/*
 * Caches one User and reloads it from the database only when the requested id differs from the
 * cached one.
 */
package com.meldetec.rutando.jg.user;

import com.meldetec.library.extensions.database.CursorReader;
import com.meldetec.library.extensions.database.JGDatabase;

public class UserRepository {

    private User user;

    public UserRepository() {
        this.user = null;
    }

    public User getUser() {
        return this.user;
    }

    public boolean loadUser(JGDatabase dataBase, long idUser) {
        // Returns true only when a user was newly loaded; an id that is already cached returns
        // false without touching the database.
        if(this.user == null || this.user.getIdUser() != idUser) {
            // The previous user's listener is cleared before that user is dropped.
            if(this.user != null && this.user.getListener() != null) {
                this.user.setListener(null);
            }
            // The cache is emptied before the database is opened, so a failed open or a missing
            // row leaves no user.
            this.user = null;
            if(dataBase.open()) {
                // Favourite ids are joined with ';', the separator that User's favourite parsing
                // splits on.
                CursorReader cr = dataBase.selectRaw("SELECT *, (SELECT group_concat(id_guia, \';\') FROM favorites WHERE id_user = users.idUser) AS favGuides FROM users WHERE idUser = " + idUser);
                if(cr.moveToNext()) {
                    this.user = new User(cr);
                }
                cr.close();
                dataBase.release();
            }
            return (this.user != null);
        }
        else
            return false;
    }

    public boolean setUser(User user) {
        // Replaces the cache only for a different id; the same id keeps the existing object and
        // returns false.
        if(this.user == null || this.user.getIdUser() != user.getIdUser()) {
            this.user = user;
            return true;
        }
        else
            return false;
    }

}
