/*
 * JNA structure naming a print document, with the output file left null and the datatype set to
 * RAW.
 */
package com.normetra.windows.impressao

import com.normetra.windows.MontagemForaDaCobertura
import com.sun.jna.Structure
import com.sun.jna.WString

/**
 * FieldOrder fixes the native memory order of the fields, which must match the mirrored native
 * struct.
 */
@Structure.FieldOrder("pDocName", "pOutputFile", "pDatatype")
@MontagemForaDaCobertura
internal class DocInfo1(documento: String) : Structure() {
    @JvmField
    var pDocName: WString? = null

    @JvmField
    var pOutputFile: WString? = null

    @JvmField
    var pDatatype: WString? = null

    init {

        pDocName = WString(documento)
        pDatatype = WString("RAW")
    }
}
