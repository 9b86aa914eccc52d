/*
 * Declares how catalog brands and models are registered, each call answering Cadastrado with the
 * item or ForaDasEscolhas.
 */
package com.normetra.dados

interface CadastroNoCatalogo {
    suspend fun cadastrarMarca(nome: String): ResultadoDoCadastro<MarcaDoCatalogo>

    suspend fun cadastrarModelo(
        marca: MarcaDoCatalogo,
        categoriaId: String,
        nome: String,
    ): ResultadoDoCadastro<ModeloDoCatalogo>
}
