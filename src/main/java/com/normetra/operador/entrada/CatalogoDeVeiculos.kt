package com.normetra.operador.entrada

import com.normetra.dados.MarcaDoCatalogo
import com.normetra.dados.ModeloDoCatalogo
import com.normetra.dominio.NomeDoCatalogo

/**
 * Busca marcas e modelos do catálogo pelo que o operador digitou.
 */
class CatalogoDeVeiculos(
    marcas: List<MarcaDoCatalogo>,
    modelos: List<ModeloDoCatalogo>,
) {
    /**
     * If two brands normalize to the same name, the later one in the list wins.
     */
    private val marcasPorNome = marcas.associateBy { NomeDoCatalogo.normalizar(it.nome) }
    private val marcasPorId = marcas.associateBy { it.id }

    private val itensDeMarca = marcas.map { marca ->
        Item(
            veiculo = VeiculoDoCatalogo(marca),
            palavras = NomeDoCatalogo.palavras(marca.nome),
            principal = NomeDoCatalogo.normalizar(marca.nome),
        )
    }

    /**
     * Models whose brand id is missing from `marcas` are dropped and never found.
     */
    private val itensDeModelo = modelos.mapNotNull { modelo ->
        val marca = marcasPorId[modelo.marcaId] ?: return@mapNotNull null
        Item(
            veiculo = VeiculoDoCatalogo(marca, modelo),
            // A marca entra junto nas palavras, para buscar por marca e modelo.
            palavras = NomeDoCatalogo.palavras(marca.nome) + NomeDoCatalogo.palavras(modelo.nome),
            // O nome do modelo, sem a marca.
            principal = NomeDoCatalogo.normalizar(modelo.nome),
        )
    }

    // Por id da marca e nome normalizado do modelo.
    private val modelosPorNome = itensDeModelo.associateBy { it.veiculo.marca.id to it.principal }

    /**
     * Ascending quality, so COMECA_PELO_TEXTO (0) comes first. Ties are broken by the model name,
     * or the brand name for brand items, ignoring case.
     */
    private val porQualidadeENome: Comparator<Encontrado> = compareBy<Encontrado> { it.qualidade }
        .thenBy(String.CASE_INSENSITIVE_ORDER) { it.item.veiculo.modelo?.nome ?: it.item.veiculo.marca.nome }
        .thenBy(String.CASE_INSENSITIVE_ORDER) { it.item.veiculo.marca.nome }

    fun buscar(
        texto: String,
        uso: Map<String, UsoDoModelo>,
        marca: MarcaDoCatalogo?,
        maximo: Int,
    ): List<VeiculoDoCatalogo> {
        // Apelidos de marca viram o nome completo.
        val procurados = NomeDoCatalogo.palavras(texto).map { palavra ->
            APELIDOS_DE_MARCA[palavra] ?: palavra
        }
        val junto = procurados.joinToString("")

        // Sem marca escolhida, a resposta pode ser o nome da marca, não só um
        // modelo dela.
        val marcas = if (marca == null) {
            // Brands are offered only when none is chosen. With empty text, `qualidade` rejects
            // every brand, so this list comes out empty.
            encontrados(itensDeMarca, procurados, junto).sortedWith(porQualidadeENome)
        } else {
            emptyList()
        }

        // Use ranks ahead of match quality. A model used often that only contains the text sorts
        // before an unused one whose name starts with it.
        val modelos = encontrados(
            itensDeModelo.filter { marca == null || it.veiculo.marca.id == marca.id },
            procurados, junto,
        ).sortedWith(porUso(uso).then(porQualidadeENome))

        // As marcas vêm antes dos modelos.
        return (marcas + modelos).take(maximo).map { it.item.veiculo }
    }

    /**
     * Para a tela antes de alguém digitar: primeiro os modelos que esta
     * instalação já usou, depois os modelos comuns que existem no catálogo.
     */
    fun maisUsados(uso: Map<String, UsoDoModelo>, quantidade: Int): List<VeiculoDoCatalogo> {
        // Every item gets the same quality, so the order comes only from use and then from name.
        val seus = itensDeModelo
            .filter { it.veiculo.modelo!!.id in uso }
            .map { Encontrado(it, 0) }
            .sortedWith(porUso(uso).then(porQualidadeENome))
            .map { it.item.veiculo }

        // Só entram os comuns cujo modelo existe no catálogo.
        val comuns = MODELOS_MAIS_COMUNS
            .mapNotNull { (marca, modelo) ->
                porNomes(marca, modelo)?.takeIf { !it.soAMarca }
            }

        // Common models already in the installation's list are removed before the limit is
        // applied.
        return (seus + comuns).distinctBy { it.chave }.take(quantidade)
    }

    /**
     * Acha o veículo pelos nomes normalizados da marca e do modelo. Sem o
     * modelo, volta só a marca.
     */
    fun porNomes(marca: String?, modelo: String?): VeiculoDoCatalogo? {
        val daMarca = marca?.let { marcasPorNome[NomeDoCatalogo.normalizar(it)] } ?: return null
        if (modelo != null) {
            val doModelo = modelosPorNome[daMarca.id to NomeDoCatalogo.normalizar(modelo)]
            // An unknown model falls back to the brand alone. That is why `maisUsados` drops
            // results where `soAMarca` is true.
            if (doModelo != null) return doModelo.veiculo
        }
        return VeiculoDoCatalogo(daMarca)
    }

    /**
     * Nada bateu. O que ele digitou vira o nome do modelo (na marca escolhida)
     * ou, sem marca, o de uma marca que não está no catálogo.
     */
    fun cadastroPossivel(texto: String, marca: MarcaDoCatalogo?): CadastroOferecido? {
        val palavras = texto.split(ESPACOS).filter { it.isNotEmpty() }

        if (marca != null) return modeloNovo(marca, palavras)

        // Sem marca escolhida, o começo pode ser uma que já está no catálogo,
        // e aí o resto é o modelo que falta.
        for (de in palavras.size downTo 1) {
            val daMarca = marcasPorNome[
                palavras.take(de).joinToString("") { palavra ->
                    NomeDoCatalogo.normalizar(palavra).let { APELIDOS_DE_MARCA[it] ?: it }
                },
            ] ?: continue
            // This returns even when no words remain. A brand name typed alone gives null here and
            // is never offered as a new brand.
            return modeloNovo(daMarca, palavras.drop(de))
        }

        val nome = nomeDigitado(palavras)
        val principal = NomeDoCatalogo.normalizar(nome)
        // Não se oferece uma marca nova com o nome de um modelo que já existe.
        val jaExiste = itensDeModelo.any { it.principal == principal }
        // Blank input gives null.
        return CadastroOferecido.Marca(nome).takeIf { principal.isNotEmpty() && !jaExiste }
    }

    private fun modeloNovo(marca: MarcaDoCatalogo, palavras: List<String>): CadastroOferecido.Modelo? {
        val nome = nomeDigitado(palavras)
        // Null when the name is blank or the brand already has a model with that normalized name.
        return if (NomeDoCatalogo.normalizar(nome).isNotEmpty() &&
            (marca.id to NomeDoCatalogo.normalizar(nome)) !in modelosPorNome
        ) {
            CadastroOferecido.Modelo(marca, nome)
        } else {
            null
        }
    }

    /**
     * Como ficou escrito. Se veio tudo minúsculo, cada palavra ganha a
     * primeira letra maiúscula.
     */
    private fun nomeDigitado(palavras: List<String>): String {
        val texto = palavras.joinToString(" ")
        // Any capital letter keeps the text as typed, e.g. "HB20 novo". "onix plus" becomes "Onix
        // Plus".
        if (texto.any { it.isUpperCase() }) return texto
        return palavras.joinToString(" ") { palavra ->
            palavra.replaceFirstChar { it.titlecase() }
        }
    }

    private fun encontrados(itens: List<Item>, procurados: List<String>, junto: String) =
        itens.mapNotNull { item -> qualidade(item, procurados, junto)?.let { Encontrado(item, it) } }

    /**
     * The first branch that matches decides, and a lower value ranks better. For models, `junto`
     * also holds the brand's words, so typing part of the brand name matches all of its models.
     */
    private fun qualidade(item: Item, procurados: List<String>, junto: String): Int? = when {
        // Sem nada digitado, entram só os modelos.
        procurados.isEmpty() -> item.veiculo.modelo?.let { 0 }
        // O nome começa com o texto digitado.
        item.principal.startsWith(junto) -> COMECA_PELO_TEXTO
        // Cada palavra digitada começa alguma palavra do item, em qualquer ordem.
        procurados.all { palavra -> item.palavras.any { it.startsWith(palavra) } } -> PALAVRAS_COMECAM
        // Por último, o texto junto aparece em qualquer ponto das palavras do item.
        junto in item.junto -> CONTEM_O_TEXTO
        else -> null
    }

    /**
     * More uses come first, then the most recent use. Models with no entry count as zero, so they
     * go last.
     */
    private fun porUso(uso: Map<String, UsoDoModelo>): Comparator<Encontrado> = compareByDescending<Encontrado> {
        uso[it.item.veiculo.modelo?.id]?.contagem ?: 0
    }.thenByDescending { uso[it.item.veiculo.modelo?.id]?.ultimoUsoMs ?: 0L }

    private class Encontrado(val item: Item, val qualidade: Int)

    private class Item(val veiculo: VeiculoDoCatalogo, val palavras: List<String>, val principal: String) {
        val junto: String = palavras.joinToString("")
    }

    companion object {
        private const val COMECA_PELO_TEXTO = 0
        private const val PALAVRAS_COMECAM = 1
        private const val CONTEM_O_TEXTO = 2

        private val ESPACOS = Regex("\\s+")

        // Apelidos que o operador digita no lugar do nome da marca no catálogo.
        val APELIDOS_DE_MARCA = mapOf("VW" to "VOLKSWAGEN", "GM" to "CHEVROLET")

        // Modelos comuns, sugeridos depois dos que a instalação já usa.
        val MODELOS_MAIS_COMUNS = listOf(
            "Chevrolet" to "Onix",
            "Hyundai" to "HB20",
            "Volkswagen" to "Polo",
            "Fiat" to "Strada",
            "Volkswagen" to "T-Cross",
            "Fiat" to "Argo",
            "Toyota" to "Corolla",
            "Chevrolet" to "Tracker",
            "Jeep" to "Compass",
            "Fiat" to "Mobi",
            "Renault" to "Kwid",
            "Hyundai" to "Creta",
            "Volkswagen" to "Nivus",
            "Toyota" to "Hilux",
            "Fiat" to "Toro",
            "Honda" to "HR-V",
            "Volkswagen" to "Gol",
            "Volkswagen" to "Saveiro",
            "Jeep" to "Renegade",
            "Toyota" to "Corolla Cross",
            "Honda" to "Civic",
            "Volkswagen" to "Virtus",
            "Nissan" to "Kicks",
            "Fiat" to "Pulse",
            "Chevrolet" to "Onix Plus",
            "Honda" to "CG 160",
            "Honda" to "Biz 125",
            "Honda" to "Pop 110",
            "Yamaha" to "Fazer 250",
            "Honda" to "CB 300F",
        )
    }
}
