/*
 * String resources for code without a Context of its own: t returns a string's text, f the
 * string formatted with the arguments. ctx is the application Context, set by MainActivity.
 */
package ch.plum.acbrecomp;

import android.content.Context;

final class S {

    static Context ctx;

    static String t(int id) {
        return ctx.getString(id);
    }

    static String f(int id, Object... args) {
        return ctx.getString(id, args);
    }
}
