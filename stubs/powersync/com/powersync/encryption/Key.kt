// Stand-in for com.powersync.encryption.Key from PowerSync's sqlite3multipleciphers module,
// which no registry here serves. Only the member the program calls.
package com.powersync.encryption

/** The key a database file is opened with. */
sealed class Key {
    /** A passphrase; the stand-in factory keeps it but stores the file unencrypted. */
    data class Passphrase(val passphrase: String) : Key()
}
