/*
 * Declares the local SQLite schema that PowerSync builds on the device. Each Table lists its
 * columns as TEXT or INTEGER, and the public `schema` value collects every table declared here. No
 * id column appears because PowerSync adds a TEXT `id` to every table itself, and a field is only
 * readable locally if its name is declared here. Many tables append the created_at/updated_at pair
 * from col_timestamps(), and soft-deletable ones add deleted_at after it. col_timestamps() is a
 * function rather than a property, so the vals above it can call it while the object initializes.
 */
package com.normetra.sync

import com.powersync.db.schema.Column
import com.powersync.db.schema.Schema
import com.powersync.db.schema.Table

/**
 * Esquema SQLite do banco local (PowerSync).
 *
 * Convenções:
 *  - Identificadores, valores monetários e datas são TEXT (exceto os campos `*_ms`, em milissegundos).
 *  - Booleanos são INTEGER: 1 = verdadeiro, 0 = falso.
 */
object EsquemaLocal {

    // ---------- Identidade e cadastro ----------

    private val usuarios = Table(
        name = "usuarios",
        columns = listOf(
            Column.text("pessoa_id"),
            Column.text("firebase_uid"),
            Column.text("firebase_tenant_id"),
            Column.text("email"),
            Column.text("telefone"),
            Column.text("provedores"),
            Column.text("status"),
            Column.text("pin_hash"),
            Column.integer("offline_permitido"),
            Column.text("totp_segredo_cifrado"),
            Column.text("totp_ativado_em"),
            Column.integer("claims_versao"),
            Column.text("claims_sincronizado_em"),
            Column.text("ultimo_login_em"),
        ) + col_timestamps(),
    )

    /**
     * People register with 21 own columns, then created_at and updated_at, then deleted_at: 24
     * columns in that order. Because rows carry deleted_at, a person counts as live only while
     * that column is NULL. whatsapp_optin and criada_offline follow the 1/0 INTEGER rule, so test
     * them with `= 1` rather than for truthiness of text.
     */
    private val pessoas = Table(
        name = "pessoas",
        columns = listOf(
            Column.text("tipo_pessoa"),
            Column.text("nome"),
            Column.text("nome_social"),
            Column.text("cpf_cnpj"),
            Column.text("rg"),
            Column.text("data_nascimento"),
            Column.text("email"),
            Column.text("telefone"),
            Column.integer("whatsapp_optin"),
            Column.text("cnh_numero"),
            Column.text("cnh_validade"),
            Column.text("foto_key"),
            Column.text("conta_corporativa_id"),
            Column.text("cep"),
            Column.text("endereco"),
            Column.text("lgpd_consentido_em"),
            Column.text("lgpd_anonimizado_em"),
            Column.text("observacao"),
            Column.integer("criada_offline"),
            Column.text("fundida_em_pessoa_id"),
            Column.text("fundida_em"),
        ) + col_timestamps() + listOf(
            Column.text("deleted_at"),        // tabela de cadastro soft-deletable
        ),
    )

    /**
     * Joins a user to a unit with a role through three TEXT ids, plus a 1/0 ativo flag. No index
     * or uniqueness is declared here (Table takes none in these declarations). Lookups by
     * usuario_id therefore scan the table, and nothing stops two rows with the same usuario_id and
     * unidade_id.
     */
    private val usuarioUnidades = Table(
        name = "usuario_unidades",
        columns = listOf(
            Column.text("usuario_id"),
            Column.text("unidade_id"),
            Column.text("papel_id"),
            Column.integer("ativo"),
        ) + col_timestamps(),
    )

    // ---------- Estrutura ----------

    private val unidades = Table(
        name = "unidades",
        columns = listOf(
            Column.text("codigo"),
            Column.text("nome"),
            Column.text("razao_social"),
            Column.text("cnpj"),
            Column.text("inscricao_municipal"),
            Column.text("codigo_municipio_ibge"),
            Column.text("cep"),
            Column.text("logradouro"),
            Column.text("numero"),
            Column.text("complemento"),
            Column.text("bairro"),
            Column.text("cidade"),
            Column.text("uf"),
            Column.text("latitude"),
            Column.text("longitude"),
            Column.text("fuso_horario"),
            Column.text("telefone"),
            Column.integer("capacidade_total"),
            Column.integer("controla_por_vaga"),
            Column.text("horario_funcionamento"),
            Column.text("modo_acesso"),
            Column.text("modo_vez_entrada"),
            Column.text("modo_vez_retirada"),
            Column.integer("timeout_aceite_seg"),
            Column.text("preco_mult_min"),
            Column.text("preco_mult_max"),
            Column.integer("retencao_fotos_dias"),
            Column.integer("retencao_placas_dias"),
            Column.text("status"),
            Column.text("modo_caixa"),
        ) + col_timestamps() + listOf(
            Column.text("deleted_at"),
        ),
    )

    /**
     * Role catalog. sistema and funcionario are 1/0 flags. Both discount limits are TEXT, like
     * every money or percentage value in this schema. Comparing them in SQL is therefore text
     * comparison: '10' sorts before '9' unless each side is CAST to a number first.
     */
    private val papeis = Table(
        name = "papeis",
        columns = listOf(
            Column.text("codigo"),
            Column.text("nome"),
            Column.integer("sistema"),
            Column.integer("funcionario"),
            Column.text("limite_desconto_pct"),
            Column.text("limite_desconto_valor"),
        ) + col_timestamps(),
    )

    // Relação papel ↔ permissão.
    private val papelPermissoes = Table(
        name = "papel_permissoes",
        columns = listOf(
            Column.text("papel_id"),
            Column.text("permissao_id"),
        ),
    )

    // Catálogo de permissões.
    private val permissoes = Table(
        name = "permissoes",
        columns = listOf(
            Column.text("codigo"),
            Column.text("modulo"),
            Column.text("descricao"),
        ),
    )

    /**
     * Vehicles keep both the typed placa and placa_normalizada. placa_normalizada is also a column
     * of estadias, reservas, listas_placas and pendencias. ano is the only INTEGER column, and
     * deleted_at follows the timestamp pair, as in the other soft-deletable tables.
     */
    private val veiculos = Table(
        name = "veiculos",
        columns = listOf(
            Column.text("placa"),
            Column.text("placa_normalizada"),
            Column.text("categoria_veiculo_id"),
            Column.text("marca"),
            Column.text("modelo"),
            Column.text("cor"),
            Column.integer("ano"),
            Column.text("propriedade"),
            Column.text("locadora_nome"),
            Column.text("conta_corporativa_id"),
        ) + col_timestamps() + listOf(
            Column.text("deleted_at"),
        ),
    )

    // ---------- Operação ----------

    private val estadias = Table(
        name = "estadias",
        columns = listOf(
            Column.text("unidade_id"),
            Column.text("numero_ticket"),
            Column.text("codigo_retirada"),
            Column.text("qr_assinatura"),
            Column.text("veiculo_id"),
            Column.text("placa"),
            Column.text("placa_normalizada"),
            Column.text("categoria_veiculo_id"),
            Column.text("condutor_entrada_pessoa_id"),
            Column.text("condutor_saida_pessoa_id"),
            Column.text("contrato_id"),
            Column.text("conta_corporativa_id"),
            Column.text("tipo"),
            Column.text("entrada_em"),
            Column.text("entrada_em_servidor"),
            Column.text("origem_entrada"),
            Column.text("dispositivo_entrada_id"),
            Column.text("operador_entrada_id"),
            Column.text("leitura_entrada_id"),
            Column.text("andar_id"),
            Column.text("setor_id"),
            Column.text("vaga_id"),
            Column.text("posicao_chave"),
            Column.text("tabela_preco_versao_id"),
            Column.text("regras_dinamicas_ids"),
            Column.text("regras_dinamicas_entrada"),
            Column.text("reserva_id"),
            Column.text("saida_em"),
            Column.text("saida_em_servidor"),
            Column.text("origem_saida"),
            Column.text("dispositivo_saida_id"),
            Column.text("operador_saida_id"),
            Column.text("leitura_saida_id"),
            Column.text("pago_ate"),
            Column.text("status"),
            Column.integer("ticket_perdido"),
            Column.text("duplicada_de"),
            Column.integer("treinamento"),
            Column.integer("contador_dispositivo"),
            Column.integer("relogio_offset_ms"),
            Column.text("entrada_em_ajustada"),
            Column.text("saida_em_ajustada"),
            Column.text("observacao"),
            Column.integer("encerrada_recente"),
            Column.integer("edicoes_entrada"),    // quantas vezes a entrada foi editada
            Column.text("recibo_nome"),
            Column.text("recibo_documento"),
        ) + col_timestamps(),
    )

    /**
     * Device register. relogio_offset_ms is an INTEGER count of milliseconds, unlike the TEXT
     * dates around it, and as a SQLite INTEGER it can hold negative offsets. bateria_pct is an
     * INTEGER percentage. papel_ok, modo_treinamento, bloqueado, ativo and
     * imprime_tickets_dos_celulares are 1/0 flags.
     */
    private val dispositivos = Table(
        name = "dispositivos",
        columns = listOf(
            Column.text("unidade_id"),
            Column.text("codigo"),
            Column.text("chave_publica"),
            Column.text("chave_registrada_em"),
            Column.text("nome"),
            Column.text("tipo"),
            Column.text("plataforma"),
            Column.text("fabricante"),
            Column.text("modelo"),
            Column.text("numero_serie"),
            Column.text("app_versao"),
            Column.text("ultimo_sync_em"),
            Column.integer("relogio_offset_ms"),
            Column.integer("bateria_pct"),
            Column.integer("papel_ok"),
            Column.text("conexao"),
            Column.integer("modo_treinamento"),
            Column.integer("bloqueado"),
            Column.text("bloqueado_em"),
            Column.integer("ativo"),
            Column.integer("imprime_tickets_dos_celulares"),
            Column.text("endereco_rede_local"),
            Column.text("impressora"),
        ) + col_timestamps(),
    )

    /**
     * Per-unit module switches. The table declares only updated_at, not the col_timestamps() pair,
     * so a query that selects created_at from every synced table fails here. config is a single
     * TEXT value; any structure inside it is up to the code that reads it.
     */
    private val unidadeModulos = Table(
        name = "unidade_modulos",
        columns = listOf(
            Column.text("unidade_id"),
            Column.text("modulo_codigo"),
            Column.integer("ativo"),
            Column.text("config"),
            Column.text("updated_at"),
        ),
    )

    /**
     * Key/value settings per unit. chave and valor are both TEXT, so numeric or boolean settings
     * arrive as strings and the reader converts them. No uniqueness on (unidade_id, chave) is
     * declared, so two rows with the same key can coexist and the reader decides which one
     * applies.
     */
    private val configuracoes = Table(
        name = "configuracoes",
        columns = listOf(
            Column.text("unidade_id"),
            Column.text("chave"),
            Column.text("valor"),
            Column.text("updated_at"),
        ),
    )

    /**
     * Floors of a unit. nivel and ordem are INTEGERs, so ORDER BY ordem sorts numerically. The
     * plan size is in integer pixels, but escala_px_metro is TEXT and needs a numeric conversion
     * before dividing; for example, a 2000 px wide plan at 20 px per metre spans 100 metres.
     */
    private val andares = Table(
        name = "andares",
        columns = listOf(
            Column.text("unidade_id"),
            Column.text("nome"),
            Column.integer("nivel"),
            Column.integer("ordem"),
            Column.text("planta_key"),
            Column.integer("planta_largura_px"),
            Column.integer("planta_altura_px"),
            Column.text("escala_px_metro"),
            Column.text("imdf_level"),
        ) + col_timestamps() + listOf(
            Column.text("deleted_at"),
        ),
    )

    /**
     * Sectors point to both a unit and a floor through unidade_id and andar_id; capacidade is
     * INTEGER. Like andares the table is soft-deletable, so a sector with deleted_at set is still
     * present and can still be named by vagas.setor_id.
     */
    private val setores = Table(
        name = "setores",
        columns = listOf(
            Column.text("unidade_id"),
            Column.text("andar_id"),
            Column.text("nome"),
            Column.text("tipo"),
            Column.integer("capacidade"),
            Column.text("cor"),
        ) + col_timestamps() + listOf(
            Column.text("deleted_at"),
        ),
    )

    /**
     * Parking spaces. All geometry columns (pos_x, pos_y, largura, altura, angulo, poligono) are
     * TEXT, unlike the INTEGER pixel sizes in andares, so drawing code parses each value before
     * use. coberta and ativa are 1/0 flags, and categorias_aceitas is a single TEXT column.
     */
    private val vagas = Table(
        name = "vagas",
        columns = listOf(
            Column.text("unidade_id"),
            Column.text("andar_id"),
            Column.text("setor_id"),
            Column.text("codigo"),
            Column.text("tipo"),
            Column.text("status"),
            Column.integer("coberta"),
            Column.text("categorias_aceitas"),
            Column.text("pos_x"),
            Column.text("pos_y"),
            Column.text("largura"),
            Column.text("altura"),
            Column.text("angulo"),
            Column.text("poligono"),
            Column.text("sensor_id"),
            Column.integer("ativa"),
        ) + col_timestamps() + listOf(
            Column.text("deleted_at"),
        ),
    )

    /**
     * Vehicle category catalog with a 1/0 ativo flag. It keeps only updated_at, with no
     * created_at. Its ids are TEXT, like every identifier in this schema, and so are the
     * categoria_veiculo_id columns of the other tables.
     */
    private val categoriasVeiculo = Table(
        name = "categorias_veiculo",
        columns = listOf(
            Column.text("codigo"),
            Column.text("nome"),
            Column.integer("ativo"),
            Column.text("updated_at"),
        ),
    )

    // Catálogo de marcas de veículo.
    private val marcasVeiculo = Table(
        name = "marcas_veiculo",
        columns = listOf(
            Column.text("origem"),
            Column.text("nome"),
            Column.text("nome_normalizado"),
            Column.integer("ativo"),
            Column.integer("oculto"),
            Column.text("substituido_por_id"),
        ) + col_timestamps(),
    )

    // Catálogo de modelos de veículo.
    private val modelosVeiculo = Table(
        name = "modelos_veiculo",
        columns = listOf(
            Column.text("origem"),
            Column.text("marca_veiculo_id"),
            Column.text("categoria_veiculo_id"),
            Column.text("nome"),
            Column.text("nome_normalizado"),
            Column.integer("ativo"),
            Column.integer("oculto"),
            Column.text("substituido_por_id"),
        ) + col_timestamps(),
    )

    /**
     * Price tables per unit. prioridade is INTEGER, so ordering by it is numeric, and ativa is a
     * 1/0 flag. The table holds no amounts; values sit in tabelas_preco_versoes and tarifa_regras.
     * Rows are soft-deletable through deleted_at.
     */
    private val tabelasPreco = Table(
        name = "tabelas_preco",
        columns = listOf(
            Column.text("unidade_id"),
            Column.text("nome"),
            Column.integer("prioridade"),
            Column.integer("ativa"),
        ) + col_timestamps() + listOf(
            Column.text("deleted_at"),
        ),
    )

    /**
     * Versions of a price table, numbered by the INTEGER versao. vigencia_inicio and vigencia_fim
     * are TEXT, so choosing the version in force compares strings. That matches time order only
     * when all rows share one fixed-width format. Tolerances are whole minutes;
     * valor_ticket_perdido is TEXT money.
     */
    private val tabelasPrecoVersoes = Table(
        name = "tabelas_preco_versoes",
        columns = listOf(
            Column.text("tabela_preco_id"),
            Column.integer("versao"),
            Column.text("vigencia_inicio"),
            Column.text("vigencia_fim"),
            Column.integer("tolerancia_entrada_min"),
            Column.integer("tolerancia_saida_min"),
            Column.text("arredondamento"),
            Column.text("valor_ticket_perdido"),
            Column.text("ticket_perdido_regra"),
            Column.text("status"),
            Column.text("publicada_em"),
            Column.text("publicada_por"),
        ) + col_timestamps(),
    )

    /**
     * Rate rules of a price-table version, ordered by the INTEGER ordem. minutos_de, minutos_ate,
     * fracao_min and periodo_horas are whole numbers, while hora_inicio, hora_fim, dias_semana and
     * valor are TEXT. The table has no timestamp columns, so a row does not record when it last
     * changed.
     */
    private val tarifaRegras = Table(
        name = "tarifa_regras",
        columns = listOf(
            Column.text("versao_id"),
            Column.integer("ordem"),
            Column.text("tipo"),
            Column.text("categoria_veiculo_id"),
            Column.text("setor_id"),
            Column.text("dias_semana"),
            Column.text("hora_inicio"),
            Column.text("hora_fim"),
            Column.integer("minutos_de"),
            Column.integer("minutos_ate"),
            Column.integer("fracao_min"),
            Column.text("valor"),
            Column.integer("periodo_horas"),
            Column.text("descricao"),
        ),
    )

    /**
     * Dynamic pricing rules carry their own regra_id plus an INTEGER versao. Several rows may
     * share one regra_id, and the row's implicit id is separate from regra_id. ocupacao_min_pct
     * and valor are TEXT, aplica_contratos is a 1/0 flag, and prioridade is INTEGER.
     */
    private val regrasDinamicas = Table(
        name = "regras_dinamicas",
        columns = listOf(
            Column.text("regra_id"),
            Column.integer("versao"),
            Column.text("status"),
            Column.text("publicada_em"),
            Column.text("publicada_por"),
            Column.text("unidade_id"),
            Column.text("nome"),
            Column.text("gatilho"),
            Column.text("data_inicio"),
            Column.text("data_fim"),
            Column.text("dias_semana"),
            Column.text("hora_inicio"),
            Column.text("hora_fim"),
            Column.text("ocupacao_min_pct"),
            Column.text("condicao_externa"),
            Column.text("efeito"),
            Column.text("valor"),
            Column.integer("aplica_contratos"),
            Column.integer("prioridade"),
        ) + col_timestamps(),
    )

    /**
     * Plate lists per unit, matched through placa_normalizada. The table declares created_at alone
     * and does not use col_timestamps(). An entry is marked removed through removido_em rather
     * than a deleted_at column. valido_ate is a TEXT date, so comparing it with the current time
     * is a string comparison.
     */
    private val listasPlacas = Table(
        name = "listas_placas",
        columns = listOf(
            Column.text("unidade_id"),
            Column.text("tipo"),
            Column.text("placa_normalizada"),
            Column.text("origem"),
            Column.text("pendencia_id"),
            Column.text("motivo"),
            Column.text("valido_ate"),
            Column.text("criado_por"),
            Column.text("created_at"),
            Column.text("removido_em"),
        ),
    )

    // ---------- Financeiro ----------

    private val cobrancas = Table(
        name = "cobrancas",
        columns = listOf(
            Column.text("unidade_id"),
            Column.text("origem"),
            Column.text("estadia_id"),
            Column.text("reserva_id"),
            Column.text("contrato_fatura_id"),
            Column.text("fatura_b2b_id"),
            Column.text("pagador_pessoa_id"),
            Column.text("valor_bruto"),
            Column.text("valor_descontos"),
            Column.text("valor_acrescimos"),
            Column.text("valor_total"),
            Column.text("valor_pago"),
            Column.text("valor_recalculado_servidor"),
            Column.text("recalculado_em"),
            Column.text("duplicada_de"),
            Column.text("tabela_preco_versao_id"),
            Column.text("regras_dinamicas"),
            Column.text("detalhamento"),
            Column.text("calculada_em"),
            Column.text("dispositivo_id"),
            Column.text("operador_id"),
            Column.text("status"),
            Column.integer("treinamento"),
        ) + col_timestamps(),
    )

    /**
     * Retrieval requests keep one TEXT instant per step (solicitado_em, aceito_em, a_caminho_em,
     * pronto_em, entregue_em, cancelado_em) beside a TEXT status. reatribuicoes and versao are
     * INTEGER counters and treinamento is a 1/0 flag. updated_at is declared directly, with no
     * created_at.
     */
    private val pedidosRetirada = Table(
        name = "pedidos_retirada",
        columns = listOf(
            Column.text("unidade_id"),
            Column.text("estadia_id"),
            Column.text("tipo"),
            Column.text("vaga_destino_id"),
            Column.text("origem"),
            Column.integer("prioridade"),
            Column.text("status"),
            Column.text("solicitado_por"),
            Column.text("solicitado_em"),
            Column.text("atribuido_a"),
            Column.text("aceito_por"),
            Column.text("aceito_em"),
            Column.text("a_caminho_em"),
            Column.text("pronto_em"),
            Column.text("entregue_em"),
            Column.text("cancelado_em"),
            Column.integer("reatribuicoes"),
            Column.integer("versao"),
            Column.text("arbitro"),
            Column.text("validacao_entrega"),
            Column.text("validado_por"),
            Column.text("entrega_sem_pagamento_autorizada_por"),
            Column.integer("treinamento"),
            Column.text("updated_at"),
        ),
    )

    /**
     * Per-unit queue of users. posicao is INTEGER, so ORDER BY posicao yields 1, 2, 10 rather than
     * the text order 1, 10, 2. entrou_em, ultima_acao_em and saiu_em are TEXT instants, and only
     * updated_at is kept.
     */
    private val filaVez = Table(
        name = "fila_vez",
        columns = listOf(
            Column.text("unidade_id"),
            Column.text("usuario_id"),
            Column.text("dispositivo_id"),
            Column.integer("posicao"),
            Column.text("status"),
            Column.text("ultimo_andar_id"),
            Column.text("entrou_em"),
            Column.text("ultima_acao_em"),
            Column.text("saiu_em"),
            Column.text("updated_at"),
        ),
    )

    /**
     * Reservations refer to a person, vehicle, sector and space, and through estadia_id and
     * cobranca_id to a stay and a charge. inicio_em and fim_em are TEXT, tolerancia_atraso_min is
     * whole minutes, and pagamento_antecipado is a 1/0 flag. valor and multa_no_show are TEXT
     * money.
     */
    private val reservas = Table(
        name = "reservas",
        columns = listOf(
            Column.text("unidade_id"),
            Column.text("origem"),
            Column.text("pessoa_id"),
            Column.text("veiculo_id"),
            Column.text("placa_normalizada"),
            Column.text("categoria_veiculo_id"),
            Column.text("setor_id"),
            Column.text("vaga_id"),
            Column.text("inicio_em"),
            Column.text("fim_em"),
            Column.integer("tolerancia_atraso_min"),
            Column.integer("pagamento_antecipado"),
            Column.text("valor"),
            Column.text("cobranca_id"),
            Column.text("cancelamento_gratis_ate"),
            Column.text("multa_no_show"),
            Column.text("status"),
            Column.text("estadia_id"),
            Column.text("cancelada_em"),
            Column.text("motivo_cancelamento"),
            Column.integer("treinamento"),
        ) + col_timestamps(),
    )

    /**
     * obrigatoria is a 1/0 flag and ordem an INTEGER sort key. posicao here is TEXT, unlike the
     * INTEGER posicao of fila_vez. The table keeps no timestamps.
     */
    private val vistoriaRoteiros = Table(   // roteiro de vistoria da unidade, por posição
        name = "vistoria_roteiros",
        columns = listOf(
            Column.text("unidade_id"),
            Column.text("posicao"),
            Column.text("descricao"),
            Column.integer("obrigatoria"),
            Column.integer("ordem"),
        ),
    )

    /**
     * Pending items per unit, keyed by placa_normalizada, with valor as TEXT money. Only
     * created_at exists, so a change of status leaves no time of change in this table.
     */
    private val pendencias = Table(
        name = "pendencias",
        columns = listOf(
            Column.text("unidade_id"),
            Column.text("tipo"),
            Column.text("placa_normalizada"),
            Column.text("valor"),
            Column.text("status"),
            Column.text("created_at"),
        ),
    )

    // Catálogo de serviços da unidade.
    private val servicos = Table(
        name = "servicos",
        columns = listOf(
            Column.text("unidade_id"),
            Column.text("codigo"),
            Column.text("nome"),
            Column.text("tipo"),
            Column.text("unidade_medida"),
            Column.text("preco"),
            Column.text("item_lista_servico"),
            Column.integer("ativo"),
        ) + col_timestamps() + listOf(
            Column.text("deleted_at"),
        ),
    )

    // Serviços consumidos por estadia.
    private val estadiaServicos = Table(
        name = "estadia_servicos",
        columns = listOf(
            Column.text("estadia_id"),
            Column.text("unidade_id"),
            Column.text("servico_id"),
            Column.text("cobranca_id"),
            Column.text("quantidade"),
            Column.text("valor_unitario"),
            Column.text("valor_total"),
            Column.text("status"),
            Column.text("solicitado_por"),
            Column.text("executado_por"),
            Column.text("solicitado_em"),
            Column.text("concluido_em"),
            Column.integer("treinamento"),
            Column.text("updated_at"),
        ),
    )

    /**
     * Cash registers. valor_abertura, valor_informado_fechamento, valor_calculado_fechamento and
     * diferenca are TEXT money. SQLite arithmetic coerces number-like text, but comparisons stay
     * textual: '100.00' < '95.00' is true. fechado_offline, treinamento and da_unidade are 1/0
     * flags.
     */
    private val caixas = Table(
        name = "caixas",
        columns = listOf(
            Column.text("unidade_id"),
            Column.text("dispositivo_id"),
            Column.text("operador_id"),
            Column.text("aberto_em"),
            Column.text("valor_abertura"),
            Column.text("fechado_em"),
            Column.text("motivo_fechamento"),
            Column.integer("fechado_offline"),
            Column.text("valor_informado_fechamento"),
            Column.text("valor_calculado_fechamento"),
            Column.text("diferenca"),
            Column.text("conferido_por"),
            Column.text("conferido_em"),
            Column.text("status"),
            Column.integer("treinamento"),
            Column.text("observacao"),
            Column.text("conferencia_observacao"),
            Column.integer("da_unidade"),
            Column.text("fechado_por"),
        ) + col_timestamps(),
    )

    /**
     * Movements of one caixa via caixa_id, with created_at but no updated_at. valor is TEXT money.
     * SUM(valor) still works because SQLite reads number-like text as numbers, while MAX(valor) or
     * ORDER BY valor compare as text.
     */
    private val caixaMovimentos = Table(
        name = "caixa_movimentos",
        columns = listOf(
            Column.text("caixa_id"),
            Column.text("tipo"),
            Column.text("valor"),
            Column.text("motivo"),
            Column.text("usuario_id"),
            Column.text("autorizado_por"),
            Column.text("ocorrido_em"),
            Column.integer("treinamento"),
            Column.text("created_at"),
        ),
    )

    /**
     * Payments point to a cobranca and a caixa. Card fields (bandeira, nsu, codigo_autorizacao,
     * tid) and the PIX ids sit side by side as TEXT. parcelas and edicoes_meio are INTEGER counts.
     * valor, valor_recebido, troco, taxa_prevista and valor_liquido_previsto are TEXT money, and
     * dados_brutos is a single TEXT value.
     */
    private val pagamentos = Table(
        name = "pagamentos",
        columns = listOf(
            Column.text("cobranca_id"),
            Column.text("unidade_id"),
            Column.text("caixa_id"),
            Column.text("meio"),
            Column.text("origem"),
            Column.text("terminal_id"),
            Column.text("adquirente_codigo"),
            Column.text("bandeira"),
            Column.integer("parcelas"),
            Column.text("nsu"),
            Column.text("codigo_autorizacao"),
            Column.text("tid"),
            Column.text("pix_txid"),
            Column.text("pix_end_to_end_id"),
            Column.text("valor"),
            Column.text("valor_recebido"),
            Column.text("troco"),
            Column.text("taxa_prevista"),
            Column.text("valor_liquido_previsto"),
            Column.text("data_prevista_credito"),
            Column.text("status"),
            Column.text("pago_em"),
            Column.text("recebido_servidor_em"),
            Column.text("dispositivo_id"),
            Column.text("operador_id"),
            Column.text("comprovante_key"),
            Column.text("conciliacao_status"),
            Column.text("dados_brutos"),
            Column.integer("treinamento"),
            Column.integer("edicoes_meio"),
        ) + col_timestamps(),
    )

    // Estornos de pagamentos.
    private val estornos = Table(
        name = "estornos",
        columns = listOf(
            Column.text("pagamento_id"),
            Column.text("caixa_id"),
            Column.text("valor"),
            Column.text("motivo"),
            Column.text("status"),
            Column.text("nsu_estorno"),
            Column.text("usuario_id"),
            Column.text("autorizado_por"),
            Column.text("ocorrido_em"),
            Column.text("concluido_em"),
            Column.integer("treinamento"),
            Column.text("created_at"),
        ),
    )

    // ---------- Descontos ----------

    private val convenios = Table(
        name = "convenios",
        columns = listOf(
            Column.text("unidade_id"),
            Column.text("nome"),
            Column.text("cnpj"),
            Column.text("tipo_desconto"),
            Column.text("valor"),
            Column.text("quem_paga"),
            Column.integer("faturar"),
            Column.integer("dia_fechamento"),
            Column.integer("ativo"),
        ) + col_timestamps() + listOf(
            Column.text("deleted_at"),
        ),
    )

    /**
     * Vouchers may reference a corporate account or a convenio. usos_max is an INTEGER cap,
     * valido_ate a TEXT date and valor TEXT. No column in this table counts how many uses have
     * been made.
     */
    private val vouchers = Table(
        name = "vouchers",
        columns = listOf(
            Column.text("codigo"),
            Column.text("conta_corporativa_id"),
            Column.text("convenio_id"),
            Column.text("tipo"),
            Column.text("valor"),
            Column.integer("usos_max"),
            Column.text("valido_ate"),
            Column.text("status"),
        ) + col_timestamps(),
    )

    /**
     * Partner catalog with a 1/0 ativo flag and only updated_at, not the col_timestamps() pair.
     */
    private val parceiros = Table(
        name = "parceiros",
        columns = listOf(
            Column.text("nome"),
            Column.text("tipo"),
            Column.integer("ativo"),
            Column.text("updated_at"),
        ),
    )

    /**
     * Discount rules per partner and unit. limite_usos_mes is an INTEGER cap, vigencia_inicio and
     * vigencia_fim are TEXT dates, ativa is a 1/0 flag, and valor is TEXT, like other money and
     * percentage columns.
     */
    private val parceiroRegrasDesconto = Table(
        name = "parceiro_regras_desconto",
        columns = listOf(
            Column.text("parceiro_id"),
            Column.text("unidade_id"),
            Column.text("identificador_tipo"),
            Column.text("tipo_desconto"),
            Column.text("valor"),
            Column.integer("limite_usos_mes"),
            Column.text("vigencia_inicio"),
            Column.text("vigencia_fim"),
            Column.integer("ativa"),
        ) + col_timestamps(),
    )

    // ---------- Mensalista ----------

    private val contratos = Table(
        name = "contratos",
        columns = listOf(
            Column.text("numero"),
            Column.text("plano_contrato_id"),
            Column.text("titular_pessoa_id"),
            Column.text("conta_corporativa_id"),
            Column.text("unidade_principal_id"),
            Column.text("vaga_fixa_id"),
            Column.text("valor"),
            Column.text("status"),
            Column.text("inicio_em"),
            Column.text("fim_em"),
            Column.integer("dia_vencimento"),
            Column.text("proximo_vencimento"),
            Column.text("forma_cobranca"),
            Column.text("gateway_codigo"),
            Column.text("gateway_assinatura_id"),
            Column.integer("bloqueio_automatico"),
            Column.text("observacao"),
        ) + col_timestamps() + listOf(
            Column.text("deleted_at"),
        ),
    )

    /**
     * Each link carries its own 1/0 ativo flag and a TEXT inicio_em/fim_em range. The table keeps
     * no timestamps.
     */
    private val contratoVeiculos = Table(   // veículos do contrato
        name = "contrato_veiculos",
        columns = listOf(
            Column.text("contrato_id"),
            Column.text("veiculo_id"),
            Column.integer("ativo"),
            Column.text("inicio_em"),
            Column.text("fim_em"),
        ),
    )

    /**
     * People attached to a contract, each with a TEXT papel and a 1/0 ativo flag. Like
     * contrato_veiculos, the table has no timestamp columns.
     */
    private val contratoPessoas = Table(
        name = "contrato_pessoas",
        columns = listOf(
            Column.text("contrato_id"),
            Column.text("pessoa_id"),
            Column.text("papel"),
            Column.integer("ativo"),
        ),
    )

    /**
     * Contract plans. periodicidade_dias, max_veiculos_simultaneos, tolerancia_fora_horario_min
     * and dias_carencia_inadimplencia are INTEGER counts, while vaga_fixa and ativo are 1/0 flags.
     * valor, horas_incluidas, multa_pct and juros_dia_pct are TEXT, so percentage math needs a
     * conversion first.
     */
    private val planosContrato = Table(
        name = "planos_contrato",
        columns = listOf(
            Column.text("nome"),
            Column.text("tipo"),
            Column.integer("periodicidade_dias"),
            Column.integer("mes_calendario"),
            Column.text("valor"),
            Column.text("horas_incluidas"),
            Column.text("categoria_veiculo_id"),
            Column.text("dias_semana"),
            Column.text("hora_inicio"),
            Column.text("hora_fim"),
            Column.integer("max_veiculos_simultaneos"),
            Column.integer("tolerancia_fora_horario_min"),
            Column.integer("vaga_fixa"),
            Column.integer("dias_carencia_inadimplencia"),
            Column.text("multa_pct"),
            Column.text("juros_dia_pct"),
            Column.integer("ativo"),
        ) + col_timestamps() + listOf(
            Column.text("deleted_at"),
        ),
    )

    /**
     * Ties a plan to a unit and sector. vagas_reservadas is INTEGER and overbooking_pct is TEXT,
     * so combining the two needs the percentage converted to a number first. The table has no
     * timestamps.
     */
    private val planosContratoUnidades = Table(
        name = "planos_contrato_unidades",
        columns = listOf(
            Column.text("plano_contrato_id"),
            Column.text("unidade_id"),
            Column.text("setor_id"),
            Column.integer("vagas_reservadas"),
            Column.text("overbooking_pct"),
        ),
    )

    // Elementos visuais do mapa de cada andar.
    private val mapaElementos = Table(
        name = "mapa_elementos",
        columns = listOf(
            Column.text("andar_id"),
            Column.text("tipo"),
            Column.text("rotulo"),
            Column.text("pos_x"),
            Column.text("pos_y"),
            Column.text("largura"),
            Column.text("altura"),
            Column.text("angulo"),
            Column.text("poligono"),
        ) + col_timestamps() + listOf(
            Column.text("deleted_at"),
        ),
    )

    // ---------- Autorização de desconto ----------

    private val autorizadoresDesconto = Table(
        name = "autorizadores_desconto",
        columns = listOf(
            Column.text("totp_segredo_cifrado"),
        ),
    )

    /**
     * Declared with Table.insertOnly. In PowerSync such a table only places INSERTs in the upload
     * queue and keeps no rows in the local database. A discount written here cannot be queried
     * back from this device, and UPDATE or DELETE on it is not supported.
     */
    private val cobrancaDescontos = Table.insertOnly(
        name = "cobranca_descontos",
        columns = listOf(
            Column.text("cobranca_id"),
            Column.text("tipo"),
            Column.text("convenio_id"),
            Column.text("parceiro_regra_desconto_id"),
            Column.text("voucher_id"),
            Column.text("valor"),
            Column.text("codigo_validacao"),
            Column.text("motivo"),
            Column.text("usuario_id"),
            Column.text("autorizado_por"),
            Column.text("autorizacao_metodo"),
            Column.text("ocorrido_em"),
        ),
    )

    // ---------- Auditoria ----------

    private val estadiaEventos = Table.insertOnly(
        name = "estadia_eventos",
        columns = listOf(
            Column.text("estadia_id"),
            Column.text("unidade_id"),
            Column.text("tipo"),
            Column.text("dados"),
            Column.text("motivo"),
            Column.text("usuario_id"),
            Column.text("dispositivo_id"),
            Column.text("ocorrido_em"),
            Column.text("recebido_em"),
            Column.text("autorizado_por"),
        ),
    )

    // Liberação sem ticket: documento do condutor e CRLV (chave e hash das fotos). Somente inserção.
    private val liberacoesSemTicket = Table.insertOnly(
        name = "liberacoes_sem_ticket",
        columns = listOf(
            Column.text("estadia_id"),
            Column.text("unidade_id"),
            Column.text("condutor_pessoa_id"),
            Column.text("documento_tipo"),
            Column.text("documento_numero"),
            Column.text("documento_foto_key"),
            Column.text("documento_foto_sha256"),
            Column.text("crlv_numero"),
            Column.text("crlv_foto_key"),
            Column.text("crlv_foto_sha256"),
            Column.integer("placa_confere"),
            Column.text("usuario_id"),
            Column.text("dispositivo_id"),
            Column.text("ocorrido_em"),
            Column.integer("treinamento"),
        ),
    )

    // Fila de impressão.
    private val pedidosImpressao = Table(
        name = "pedidos_impressao",
        columns = listOf(
            Column.text("unidade_id"),
            Column.text("estadia_id"),
            Column.text("tipo"),
            Column.text("origem"),
            Column.text("autorizado_por"),
            Column.text("destino"),
            Column.text("meio"),
            Column.text("pedido_por"),
            Column.text("pedido_em"),
            Column.text("dispositivo_origem_id"),
            Column.text("status"),
            Column.text("impresso_por_dispositivo_id"),
            Column.text("impresso_em"),
            Column.text("motivo_falha"),
            Column.integer("treinamento"),
            Column.integer("resultado_recente"),
            Column.text("updated_at"),
            Column.text("documento"),
        ),
    )

    // ---------- Tabelas LOCAL-ONLY (não sincronizam) ----------

    private val impressoesDoWindows = Table.localOnly(
        name = "impressoes_do_windows",
        columns = listOf(
            Column.text("estadia_id"),
            Column.text("celular_id"),
            Column.text("caminho"),
            Column.text("resultado"),
            Column.text("motivo"),
            Column.integer("tratado_em_ms"),
            Column.text("placa"),
            Column.text("numero_ticket"),
            Column.text("descricao"),
            Column.text("rede"),
        ),
    )

    /**
     * Local-only table: its rows stay on this device, never enter the upload queue and never
     * arrive from sync. recusado_em_ms is an INTEGER count of milliseconds, unlike the TEXT dates
     * of synced tables, so ordering by it is numeric.
     */
    private val recusasDoWindows = Table.localOnly(
        name = "recusas_do_windows",
        columns = listOf(
            Column.text("pedido_id"),
            Column.text("celular_id"),
            Column.text("motivo"),
            Column.integer("recusado_em_ms"),
            Column.text("placa"),
            Column.text("numero_ticket"),
            Column.text("rede"),
        ),
    )

    /**
     * Local-only table with a single TEXT criada_em column. Any identity a row stands for lives in
     * its implicit id.
     */
    private val instanciaDaFila = Table.localOnly(
        name = "instancia_da_fila",
        columns = listOf(Column.text("criada_em")),
    )

    /**
     * Local-only usage counter. contagem and ultimo_uso_ms are INTEGER, so `contagem = contagem +
     * 1` and ordering by recency are numeric. The implicit id is the only column that can name
     * what is being counted.
     */
    private val usoDoCatalogo = Table.localOnly(
        name = "uso_do_catalogo",
        columns = listOf(
            Column.integer("contagem"),
            Column.integer("ultimo_uso_ms"),
        ),
    )

    /**
     * Local-only record of vehicles seen on this device. Plate, make, model, colour, category and
     * rede are TEXT, and visto_em_ms is INTEGER milliseconds. Only the typed placa is stored; the
     * table has no placa_normalizada column.
     */
    private val veiculosVistos = Table.localOnly(
        name = "veiculos_vistos",
        columns = listOf(
            Column.text("placa"),
            Column.text("marca"),
            Column.text("modelo"),
            Column.text("cor"),
            Column.text("categoria_veiculo_id"),
            Column.integer("visto_em_ms"),
            Column.text("rede"),
        ),
    )

    /**
     * Local-only table. operacoes and erro are TEXT, status and pagamentos are INTEGER, and
     * descartado_em is a TEXT time. Its own rows are never uploaded, since local-only tables stay
     * out of the upload queue.
     */
    private val uploadsDescartados = Table.localOnly(
        name = "uploads_descartados",
        columns = listOf(
            Column.text("operacoes"),
            Column.text("erro"),
            Column.integer("status"),
            Column.text("descartado_em"),
            Column.integer("pagamentos"),
        ),
    )

    /**
     * Local-only table. ordem is INTEGER for numeric ordering, dinheiro is INTEGER, and texto,
     * tabela, dados, criado_em and visto_em are TEXT. visto_em remains NULL on any row whose
     * writer never sets it.
     */
    private val avisosDoUpload = Table.localOnly(
        name = "avisos_do_upload",
        columns = listOf(
            Column.text("texto"),
            Column.text("tabela"),
            Column.integer("dinheiro"),
            Column.text("dados"),
            Column.integer("ordem"),
            Column.text("criado_em"),
            Column.text("visto_em"),
        ),
    )

    /**
     * Local-only table. tentativas is an INTEGER count and status is INTEGER, while em, ultima_em
     * and encerrada_em are TEXT times. Nothing in the schema limits it to a single row, so how
     * many rows exist is left to the writer.
     */
    private val falhaDoUpload = Table.localOnly(
        name = "falha_do_upload",
        columns = listOf(
            Column.integer("status"),
            Column.text("erro"),
            Column.text("em"),
            Column.text("ultima_em"),
            Column.integer("tentativas"),
            Column.text("encerrada_em"),
        ),
    )

    // ---------- Schema completo ----------

    val schema = Schema(
        usuarios,
        pessoas,
        usuarioUnidades,
        unidades,
        papeis,
        papelPermissoes,
        permissoes,
        veiculos,
        estadias,
        dispositivos,
        unidadeModulos,
        configuracoes,
        andares,
        setores,
        vagas,
        categoriasVeiculo,
        marcasVeiculo,
        modelosVeiculo,
        tabelasPreco,
        tabelasPrecoVersoes,
        tarifaRegras,
        regrasDinamicas,
        listasPlacas,
        cobrancas,
        pedidosRetirada,
        filaVez,
        caixas,
        caixaMovimentos,
        pagamentos,
        estornos,
        convenios,
        vouchers,
        parceiros,
        parceiroRegrasDesconto,
        contratos,
        contratoVeiculos,
        contratoPessoas,
        planosContrato,
        planosContratoUnidades,
        mapaElementos,
        reservas,
        vistoriaRoteiros,
        pendencias,
        servicos,
        estadiaServicos,
        pedidosImpressao,
        impressoesDoWindows,
        recusasDoWindows,
        instanciaDaFila,
        usoDoCatalogo,
        veiculosVistos,
        uploadsDescartados,
        avisosDoUpload,
        falhaDoUpload,
        autorizadoresDesconto,
        cobrancaDescontos,
        estadiaEventos,
        liberacoesSemTicket,
    )

    /**
     * Colunas created_at/updated_at (TEXT) acrescentadas ao fim das tabelas que as carregam.
     */
    private fun col_timestamps() = listOf(
        Column.text("created_at"),
        Column.text("updated_at"),
    )
}
