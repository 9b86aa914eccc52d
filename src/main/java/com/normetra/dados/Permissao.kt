/*
 * Enumerates the operations an attendant may be granted; PermissoesLocais sends the entry's codigo
 * as the query parameter and checks it for an exact match against permissoes.codigo.
 */
package com.normetra.dados

/** A operação que o atendente quer fazer. O valor é o código cadastrado no banco. */
enum class Permissao(val codigo: String) {
    /**
     * A code with no matching row in permissoes makes every check for that entry come back false.
     */
    ESTADIA_ENTRADA("estadia.entrada"),
    ESTADIA_SAIDA("estadia.saida"),
    ESTADIA_CANCELAR("estadia.cancelar"),
    ESTADIA_REABRIR("estadia.reabrir"),
    ESTADIA_LIBERAR_SEM_TICKET("estadia.liberar_sem_ticket"),
    ESTADIA_CORRIGIR_PLACA("estadia.corrigir_placa"),
    FILA_SOLICITAR("fila.solicitar"),
    FILA_ACEITAR("fila.aceitar"),
    ENTREGA_SEM_PAGAMENTO("entrega.sem_pagamento"),
    CAIXA_ABRIR_FECHAR("caixa.abrir_fechar"),
    CAIXA_SANGRIA("caixa.sangria"),
    PAGAMENTO_BAIXA_MANUAL("pagamento.baixa_manual"),
    PAGAMENTO_ESTORNAR("pagamento.estornar"),
    DESCONTO_MANUAL("desconto.manual"),
    DESCONTO_AUTORIZAR("desconto.autorizar"),
    VISTORIA_REGISTRAR("vistoria.registrar"),
    TREINAMENTO_USAR("treinamento.usar"),
    SERVICO_REGISTRAR("servico.registrar"),
    RELATORIO_VER("relatorio.ver"),
    /**
     * Each code is checked on its own, so holding CAIXA_ABRIR_FECHAR does not grant
     * CAIXA_CONFERIR.
     */
    CAIXA_CONFERIR("caixa.conferir"),
}
