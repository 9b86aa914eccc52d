package com.normetra.windows.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.normetra.operador.vistoria.EstadiaDaVistoria
import com.normetra.tema.ComposicaoForaDaCobertura

// Lists the vistorias and lets the operator pick one.
@ComposicaoForaDaCobertura
@Composable
fun EscolhaDaVistoria(
    vistorias: List<EstadiaDaVistoria>,
    aoEscolher: (EstadiaDaVistoria) -> Unit,
    aoFechar: () -> Unit,
) {
    Painel {
        Cabecalho("Vistoria", aoFechar)
        // One full-width button per estadia, in list order; an empty list leaves only the header,
        // whose close action still works.
        vistorias.forEach { estadia ->
            BotaoSecundario(
                texto = estadia.momento.nome,
                aoClicar = { aoEscolher(estadia) },
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}
