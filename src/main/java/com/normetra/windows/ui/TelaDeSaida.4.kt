package com.normetra.windows.ui

import androidx.compose.runtime.Composable
import com.normetra.operador.consulta.LeituraDoQR
import com.normetra.operador.saida.SaidaViewModel
import com.normetra.tema.ComposicaoForaDaCobertura

// Composable that reads the ticket QR code on the exit screen and wires it to the exit view model.
// Members used here from other files of this package:
//   DialogoDaLeituraDoQR(titulo: String, texto: String, unidade: Unit, conferindo: Boolean, motivo: String,
//       aoPermissao: (Boolean) -> Unit, aoQr: (String) -> Unit, aoFechar: () -> Unit, aviso: String?)
// Members used here from other classes:
//   LeituraDoQR.conferindo: Boolean
//   LeituraDoQR.motivo: String
//   LeituraDoQR.aviso: String?
//   SaidaViewModel.permissaoVerificada(permitido: Boolean)
//   SaidaViewModel.qrLido(codigo: String)
//   SaidaViewModel.fecharLeitura()

@ComposicaoForaDaCobertura
@Composable
fun LeituraDoQRDaSaida(leitura: LeituraDoQR, saida: SaidaViewModel) = DialogoDaLeituraDoQR(
    titulo = "Ler o QR do ticket",
    texto = "Leia o QR do ticket com o leitor (ou cole o conteúdo) e tecle Enter. O QR que confere abre a cobrança da estadia.",
    unidade = Unit,
    conferindo = leitura.conferindo,
    motivo = leitura.motivo,
    aoPermissao = saida::permissaoVerificada,
    aoQr = saida::qrLido,
    aoFechar = saida::fecharLeitura,
    aviso = leitura.aviso,
)
