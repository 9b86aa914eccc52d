/*
 * Tests discounts on an exit charge: agreements, vouchers, and manual discounts both inside and
 * above the role limit. comDesconto seeds a price table, a stay that entered two hours before
 * AGORA and the user's open register. It then builds SaidaViewModel and waits until the charge is
 * reached and released before it places DescontoDaSaidaViewModel on top of it. Discount choices
 * are sent into the exit view model, so every result is read back as the charge total from saida.
 * The second test also checks LimiteDoPapel directly, along with refusals from permissions and
 * voucher lookups.
 */
package com.normetra.operador.desconto

import com.normetra.dados.Permissao
import com.normetra.dados.PermissoesLocais
import com.normetra.operador.caixa.AberturaDoCaixa
import com.normetra.operador.caixa.CaixaLocal
import com.normetra.operador.consulta.ConferenciaDoQR
import com.normetra.operador.consulta.DestinoDoQR
import com.normetra.operador.patio.AGORA
import com.normetra.operador.patio.HorarioDaUnidade
import com.normetra.operador.patio.PatioLocal
import com.normetra.operador.patio.UNIDADE
import com.normetra.operador.patio.USUARIO
import com.normetra.operador.patio.ate
import com.normetra.operador.patio.autorizacaoDoSupervisor
import com.normetra.operador.patio.comBanco
import com.normetra.operador.patio.estadiaNoPatio
import com.normetra.operador.patio.linhas
import com.normetra.operador.patio.tabelaDePreco
import com.normetra.operador.patio.usuarioCom
import com.normetra.operador.saida.CalculadoraDaSaida
import com.normetra.operador.saida.CondicoesDaSaida
import com.normetra.operador.saida.EtapaDaSaida
import com.normetra.operador.saida.LiberacaoDaSaida
import com.normetra.operador.saida.RetiradaAposOPagamento
import com.normetra.operador.saida.SaidaLocal
import com.normetra.operador.saida.SaidaViewModel
import com.normetra.windows.ReferenciaBuscaVoucher
import com.powersync.PowerSyncDatabase
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.hours
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/**
 * One device id is shared by the open register and the exit conditions that read it.
 */
private val APARELHO = Uuid.parse("0190a000-0000-7000-8000-0000000000d1")

class DescontoTest {
    /** A saída de R$ 15,00 (duas horas) e o desconto como MontagemDoOperador.saida e .desconto as montam. */
    private suspend fun comDesconto(
        supervisorPode: List<String>,
        vararg permissoes: Permissao,
        limitePct: String? = null,
        limiteValor: String? = null,
        bloco: suspend (PowerSyncDatabase, SaidaViewModel, DescontoDaSaidaViewModel) -> Unit,
    ) = comBanco { banco ->
        banco.usuarioCom(Permissao.ESTADIA_SAIDA, Permissao.CAIXA_ABRIR_FECHAR, *permissoes, limitePct = limitePct, limiteValor = limiteValor)
        banco.tabelaDePreco()
        // The entry two hours before AGORA is what produces the 1500-cent charge that all expected
        // totals start from.
        banco.estadiaNoPatio("e-1", "ABC1D23", AGORA - 2.hours)
        // The user's own register is opened on APARELHO. CondicoesDaSaida observes it through
        // doOperador.
        CaixaLocal(banco) { AGORA }.abrir(AberturaDoCaixa(UNIDADE, APARELHO, USUARIO, 5000))
        val escopo = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        try {
            val permissoesLocais = PermissoesLocais(banco)
            val saidaLocal = SaidaLocal(banco)
            val saida = SaidaViewModel(
                escopo, escopo,
                PatioLocal(banco, { AGORA }, { false }, { null }).estadias(UNIDADE),
                HorarioDaUnidade("America/Sao_Paulo") { AGORA },
                CondicoesDaSaida(
                    false, USUARIO,
                    permissoesLocais.observar(USUARIO, UNIDADE, Permissao.ESTADIA_SAIDA),
                    permissoesLocais.observar(USUARIO, UNIDADE, Permissao.CAIXA_ABRIR_FECHAR),
                    CaixaLocal(banco) { AGORA }.doOperador(APARELHO, USUARIO, UNIDADE, flowOf(false)),
                ),
                CalculadoraDaSaida(saidaLocal, UNIDADE, "America/Sao_Paulo")::calcular,
                saidaLocal, UNIDADE, { AGORA }, "e-1", null,
                RetiradaAposOPagamento(flowOf(false)) { error("sem retirada") },
                null,
                ConferenciaDoQR("rede", UNIDADE) { _, _ -> null },
                { DestinoDoQR.NoPatio }, { _, _ -> emptyList() }, null,
            )
            // The discount view model acts on the current charge, so it is built only after the
            // exit reaches a released Cobranca.
            withTimeout(10_000) { saida.estado.ate { it.etapa is EtapaDaSaida.Cobranca && it.liberacao == LiberacaoDaSaida.LIBERADA } }
            val descontos = DescontosLocais(banco) { AGORA }
            val desconto = DescontoDaSaidaViewModel(
                escopo, escopo, saida,
                descontos.convenios(UNIDADE),
                ReferenciaBuscaVoucher(descontos),
                permissoesLocais.observar(USUARIO, UNIDADE, Permissao.DESCONTO_MANUAL),
                { descontos.limites(USUARIO, UNIDADE) },
                autorizacaoDoSupervisor(supervisorPode),
                UNIDADE,
            )
            // The test body runs inside the try, so the scope is cancelled even if an assertion
            // fails.
            bloco(banco, saida, desconto)
        } finally {
            escopo.cancel()
        }
    }

    // Waits until the charge total equals valor in cents and returns that Cobranca stage, so
    // callers can read its discounts. The predicate only matches a Cobranca, so the cast holds.
    private suspend fun SaidaViewModel.total(valor: Long) =
        withTimeout(10_000) { estado.ate { (it.etapa as? EtapaDaSaida.Cobranca)?.total == valor } }.etapa as EtapaDaSaida.Cobranca

    // The amount is typed digit by digit in cents: "100" is R$ 1,00.
    private fun DescontoDaSaidaViewModel.manual(valor: String, motivo: String) {
        valor.forEach(::teclarValor)
        digitarMotivo(motivo)
        lancarManual()
    }

    @Test
    fun `convenio, voucher, manual dentro do limite e acima dele com o supervisor`() = runBlocking {
        // Only the supervisor holds DESCONTO_AUTORIZAR. The user has DESCONTO_MANUAL with a 10%
        // role limit.
        comDesconto(listOf(Permissao.DESCONTO_AUTORIZAR.codigo), Permissao.DESCONTO_MANUAL, limitePct = "10.00") { banco, saida, desconto ->
            banco.execute(
                "INSERT INTO convenios (id, unidade_id, nome, tipo_desconto, valor, ativo) VALUES ('cv-1', ?, 'Loja Vizinha', 'percentual', '20.00', 1)",
                listOf(UNIDADE),
            )
            banco.execute("INSERT INTO vouchers (id, codigo, tipo, valor, status) VALUES ('v-1', 'ABCD2345EF', 'valor', '5.00', 'ativo')")
            // The agreement is described as a percentage, since tipo_desconto is 'percentual' with
            // valor '20.00'.
            val convenio = withTimeout(10_000) { desconto.estado.ate { it.convenios.isNotEmpty() } }.convenios.single()
            assertEquals("Loja Vizinha" to "20% de desconto", convenio.nome to convenio.descricao)
            desconto.escolherConvenio(convenio)
            // 20% of 1500 is 300, so the total becomes 1200.
            saida.total(1200)

            // O voucher troca o convênio; o código é lido sem hífen e em minúsculas.
            desconto.digitarVoucher("abcd-2345-ef")
            desconto.aplicarVoucher()
            // The voucher replaces the agreement instead of adding to it: 1500 - 500 = 1000.
            assertEquals("v-1", saida.total(1000).descontos.escolhido?.referenciaId)

            // 10% de R$ 10,00 cabe no papel.
            desconto.manual("100", "Cliente antigo")
            // 100 cents is exactly 10% of the 1000 left after the voucher, so it fits the limit
            // and is authorised as DENTRO_LIMITE. The total becomes 900.
            val dentro = saida.total(900).descontos.manual
            assertEquals(MetodoDeAutorizacao.DENTRO_LIMITE, dentro?.autorizacao?.metodo)

            // 300 takes the place of the earlier 100 and is 30% of 1000, above the 10% limit, so
            // the form asks for a supervisor.
            desconto.manual("300", "Reclamação")
            val pedido = withTimeout(10_000) { desconto.estado.ate { it.formulario.pedindoAutorizacao } }.formulario
            assertEquals(
                "Acima do limite do seu papel: um supervisor precisa autorizar com e-mail e senha (com internet).",
                pedido.erro,
            )
            desconto.digitarEmailDoAutorizador("supervisor@rede.com")
            desconto.digitarSenhaDoAutorizador("segredo")
            desconto.autorizarOnline()
            // After authorisation the manual discount of 300 applies on top of the voucher: 1000 -
            // 300 = 700.
            saida.total(700)
            // A successful authorisation resets the form to its default value.
            assertEquals(FormularioDoDesconto(), desconto.estado.value.formulario)

            "700".forEach(saida::teclarRecebido)
            // 700 received matches the total exactly, so the exit can finish.
            saida.receber()
            withTimeout(10_000) { saida.estado.ate { it.etapa is EtapaDaSaida.Concluida } }
            // Only two rows are queued: the agreement was replaced by the voucher, and the
            // 100-cent manual discount by the 300 one. ORDER BY 1 sorts "manual" before "voucher".
            assertEquals(
                listOf(
                    mapOf("tipo" to "manual", "voucher_id" to null, "valor" to "3.00", "motivo" to "Reclamação",
                        "autorizado_por" to "supervisor-1", "autorizacao_metodo" to "online"),
                    mapOf("tipo" to "voucher", "voucher_id" to "v-1", "valor" to "5.00", "motivo" to null,
                        "autorizado_por" to null, "autorizacao_metodo" to null),
                ),
                // cobranca_descontos é só de envio: as linhas ficam na fila do upload (ps_crud).
                banco.linhas(
                    """SELECT ${listOf("tipo", "voucher_id", "valor", "motivo", "autorizado_por", "autorizacao_metodo").joinToString { "json_extract(data, '$.data.$it') AS $it" }}
                       FROM ps_crud WHERE json_extract(data, '$.type') = 'cobranca_descontos' ORDER BY 1""",
                ),
            )
        }
    }

    @Test
    fun `limites do papel, manual sem permissao, supervisor sem permissao e voucher vencido`() = runBlocking {
        // Papel com 50% e no máximo R$ 2,00, mas sem DESCONTO_MANUAL.
        comDesconto(emptyList(), limitePct = "50.00", limiteValor = "2.00") { banco, saida, desconto ->
            val limite = DescontosLocais(banco) { AGORA }.limites(USUARIO, UNIDADE).single()
            // With a 50% and 200-cent cap, 200 of 1500 fits, but 201 fails on the value cap even
            // though it is well under half.
            assertEquals(listOf(true, false), listOf(limite.cabe(200, 1500), limite.cabe(201, 1500)))
            // 751 is one cent above half of 1500, so it does not fit when only the first limit is
            // set.
            assertEquals(false, LimiteDoPapel(5000, null).cabe(751, 1500))
            // With both limits null, nothing fits, not even 1 cent.
            assertEquals(false, LimiteDoPapel(null, null).cabe(1, 1500))

            // Dentro do limite, mas sem a permissão: vai ao supervisor, que também não pode autorizar.
            desconto.manual("100", "Cliente antigo")
            withTimeout(10_000) { desconto.estado.ate { it.formulario.pedindoAutorizacao } }
            desconto.digitarEmailDoAutorizador("supervisor@rede.com")
            desconto.digitarSenhaDoAutorizador("segredo")
            // supervisorPode is empty in this test, so the supervisor's authorisation is refused.
            desconto.autorizarOnline()
            val recusado = withTimeout(10_000) { desconto.estado.ate { it.formulario.erro == "Este usuário não pode autorizar isto nesta unidade." } }
            // A refusal clears the typed password and ends autorizando, and the charge stays at
            // 1500.
            assertEquals("" to false, recusado.formulario.senhaDoAutorizador to recusado.formulario.autorizando)
            assertEquals(1500L, (saida.estado.value.etapa as EtapaDaSaida.Cobranca).total)
            desconto.cancelarAutorizacao()

            // v-1 has a valido_ate and v-2 is inactive. These are the two lookup failures checked
            // below.
            banco.execute(
                """INSERT INTO vouchers (id, codigo, tipo, valor, valido_ate, status) VALUES
                   ('v-1', 'ABCD2345EF', 'valor', '5.00', '2025-01-15T11:59:59Z', 'ativo'),
                   ('v-2', 'ABCD2345EG', 'valor', '5.00', NULL, 'inativo')""",
            )
            // One case each: expired, inactive, and a code that is only 8 characters once the
            // hyphen is removed.
            for ((codigo, erro) in listOf(
                "ABCD2345EF" to "Voucher vencido.",
                "ABCD2345EG" to "Voucher não encontrado ou não está mais ativo.",
                "ABCD-2345" to "Código de voucher inválido. Confira os 10 caracteres.",
            )) {
                desconto.digitarVoucher(codigo)
                desconto.aplicarVoucher()
                // Waiting for buscandoVoucher to be false makes sure each lookup has finished
                // before the next code is typed.
                withTimeout(10_000) { desconto.estado.ate { it.formulario.erro == erro && !it.formulario.buscandoVoucher } }
            }
            // None of the rejected codes leaves a voucher chosen on the charge.
            assertEquals(null, (saida.estado.value.etapa as EtapaDaSaida.Cobranca).descontos.escolhido)
        }
    }
}
