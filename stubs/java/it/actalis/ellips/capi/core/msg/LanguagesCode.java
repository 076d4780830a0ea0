// Stand-in for the core library's LanguagesCode: the languages of its messages.
package it.actalis.ellips.capi.core.msg;

public enum LanguagesCode {
    IT, EN, DE
}
