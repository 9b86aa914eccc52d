/*
 * Invoking this with an AvisoDoUpload forwards it to dispensar on the captured InicioViewModel.
 */
package com.normetra.windows.ui

import com.normetra.operador.inicio.InicioViewModel
import com.normetra.operador.sincronizacao.AvisoDoUpload

private class DispensarAvisoDoUpload(
    receiver: InicioViewModel,
) : (AvisoDoUpload) -> Unit by receiver::dispensar
