@file:JvmName("MarcasDaRedeKt")

package com.normetra.operador.marca

import com.normetra.operador.sessao.EtapaDaEntrada

/**
 * A rede da entrada, se já for conhecida.
 *
 * Na etapa do código da rede ainda não há rede conhecida; ao retomar, só o slug é
 * conhecido.
 */
fun EtapaDaEntrada.redeConhecida(): RedeDaEntrada? = when (this) {
    is EtapaDaEntrada.CodigoDaRede -> null
    is EtapaDaEntrada.Retomando -> RedeDaEntrada(slug, nome = null)
    is EtapaDaEntrada.Credenciais -> RedeDaEntrada(rede.slug, nome = rede.nome)
    is EtapaDaEntrada.TrocaDeSenha -> RedeDaEntrada(rede.slug, nome = rede.nome)
    is EtapaDaEntrada.CadastroDoPin -> RedeDaEntrada(rede.slug, nome = rede.nome)
    is EtapaDaEntrada.PinSemInternet -> RedeDaEntrada(rede.slug, nome = rede.nome)
    is EtapaDaEntrada.Autenticado -> RedeDaEntrada(rede.slug, nome = rede.nome)
}
