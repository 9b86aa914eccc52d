// Stand-in for com.powersync.encryption.JavaEncryptedDatabaseFactory from PowerSync's
// sqlite3multipleciphers module, which no registry here serves. No served package has the
// cipher: this factory opens the database through PowerSync's own bundled SQLite driver and
// STORES THE FILE UNENCRYPTED; the key is accepted and not applied.
package com.powersync.encryption

import com.powersync.DatabaseDriverFactory
import com.powersync.PersistentConnectionFactory

class JavaEncryptedDatabaseFactory(val key: Key) : PersistentConnectionFactory by DatabaseDriverFactory()
