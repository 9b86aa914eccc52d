package com.normetra.windows.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.normetra.tema.ComposicaoForaDaCobertura
import com.normetra.tema.LocalPmStatus
import com.normetra.tema.PmSpacing
import com.normetra.tema.PmType
import com.normetra.tema.pmShapes
import com.normetra.ui.Bordas

@ComposicaoForaDaCobertura
@Composable
private fun CampoDeEscolha(
  rotulo: String,
  valor: String,
  vazio: Boolean,
  extra: String?,
  habilitado: Boolean,
  aoTocar: () -> Unit,
) {
  Column(verticalArrangement = Arrangement.spacedBy(PmSpacing.s1)) {
    Rotulo(rotulo)
    // Order matters: clip comes before background and clickable so the fill and ripple follow the
    // rounded shape, and clickable comes before padding so the padded edges also take taps. When
    // habilitado is false, taps are ignored but nothing here changes the look.
    Row(
      modifier =
        Modifier.fillMaxWidth()
          .heightIn(min = PmSpacing.touchMin)
          .clip(pmShapes.small)
          .background(MaterialTheme.colorScheme.surface)
          .border(Bordas.fina, MaterialTheme.colorScheme.outline, pmShapes.small)
          .clickable(enabled = habilitado, onClick = aoTocar)
          .padding(horizontal = PmSpacing.s3),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(PmSpacing.s2),
    ) {
      // Weight 1 gives the value only the leftover width, so the extra and icon keep their size
      // and a long value is cut with an ellipsis.
      Text(
        text = valor,
        modifier = Modifier.weight(1f),
        style = PmType.corpo,
        color =
          if (vazio) MaterialTheme.colorScheme.onSurfaceVariant
          else MaterialTheme.colorScheme.onSurface,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
      )
      // extra opcional, na cor de sucesso, à esquerda do ícone
      if (extra != null) {
        Text(
          text = extra,
          style = PmType.legenda,
          color = LocalPmStatus.current.statusSucessoText,
          fontWeight = FontWeight.Medium,
        )
      }
      // Null description keeps the icon out of accessibility.
      Icon(
        imageVector = Icones.abrirLista,
        contentDescription = null,
        modifier = Modifier.size(MedidasDasEscolhas.icone),
      )
    }
  }
}
