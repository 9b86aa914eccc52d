package com.normetra.windows.ui

import androidx.compose.runtime.Composable
import com.normetra.operador.consulta.ConsultaViewModel
import com.normetra.operador.consulta.LeituraDoQR
import com.normetra.tema.ComposicaoForaDaCobertura

// QR-code reading dialog for a ticket query; wires the query view model's handlers
// into the dialog.
@ComposicaoForaDaCobertura
@Composable
fun LeituraDoQRDaConsulta(leitura: LeituraDoQR, consulta: ConsultaViewModel) {
    // Arguments are positional, so their order must match the dialog's parameters; the three
    // handlers are bound to this consulta, while leitura's fields are read on each recomposition.
    DialogoDaLeituraDoQR(
        "Ler o QR do ticket",
        "Leia o QR do ticket com o leitor (ou cole o conte\u00fado) e tecle Enter. O QR que confere abre a estadia.",
        Unit,
        leitura.conferindo,
        leitura.motivo,
        consulta::permissaoVerificada,
        consulta::qrLido,
        consulta::fecharLeitura,
        leitura.aviso,
    )
}
