/*
 * Lists the rejeicao codes the server attaches to single operations. OperacaoRejeitada.motivo
 * returns the first entry whose codigo equals the raw code. So a code that is not listed here, or
 * a null code, gives a null motivo. Each codigo must match the server's text exactly and stay
 * unique.
 */
package com.normetra.sync

/**
 * O motivo de uma rejeição, pelo código que o servidor devolve.
 */
enum class MotivoDaRejeicao(val codigo: String) {
    /**
     * Declaration order would matter only if two entries shared a codigo, since the lookup takes
     * the first match.
     */
    TABELA_NAO_SUPORTADA("tabela_nao_suportada"),
    OPERACAO_NAO_SUPORTADA("operacao_nao_suportada"),
    DADOS_INVALIDOS("dados_invalidos"),
    REFERENCIA_DESCONHECIDA("referencia_desconhecida"),
    REGISTRO_DESCONHECIDO("registro_desconhecido"),
    UNIDADE_DIFERENTE("unidade_diferente"),
    SEM_PERMISSAO("sem_permissao"),
    VEICULO_ID_INVALIDO("veiculo_id_invalido"),
    TICKET_INVALIDO("ticket_invalido"),
    TICKET_EM_USO("ticket_em_uso"),
    CONFLITO("conflito"),
    TRANSICAO_INVALIDA("transicao_invalida"),
    DESCONTO_NAO_AUTORIZADO("desconto_nao_autorizado"),
    CAIXA_JA_ABERTO("caixa_ja_aberto"),
    CAIXA_DA_UNIDADE("caixa_da_unidade"),
    PEDIDO_EM_ABERTO("pedido_em_aberto"),
    EVENTO_OBRIGATORIO("evento_obrigatorio"),
    MARCA_FORA_DO_CATALOGO("marca_fora_do_catalogo"),
    MODELO_FORA_DO_CATALOGO("modelo_fora_do_catalogo"),
    FORA_DA_VEZ("fora_da_vez"),
    JA_NA_VEZ("ja_na_vez"),
    RESERVA_NAO_ABERTA("reserva_nao_aberta"),
    ESTADIA_SEM_A_RESERVA("estadia_sem_a_reserva"),
    PLACA_DIFERENTE_DA_RESERVA("placa_diferente_da_reserva"),
    QR_INVALIDO("qr_invalido"),
    PRECO_DIVERGENTE("preco_divergente"),
    LIMITE_DE_EDICOES("limite_de_edicoes"),
    /**
     * It has the same name and codigo as the MotivoDaRecusa constant but is a different type, so
     * the two values never compare equal.
     */
    REDE_SOMENTE_LEITURA("rede_somente_leitura"),
    ESTADIA_FECHADA("estadia_fechada"),
    QR_NAO_CRIA_ESTADIA("qr_nao_cria_estadia"),
    ESTADIA_PELO_QR_PENDENTE("estadia_pelo_qr_pendente"),
    ESTADIA_PAGA("estadia_paga"),
    PAGAMENTO_COM_DEVOLUCAO("pagamento_com_devolucao"),
    CONTRATO_NAO_CONFIRMADO("contrato_nao_confirmado"),
}
