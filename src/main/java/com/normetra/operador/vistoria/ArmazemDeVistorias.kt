/*
 * Fixes the file names, suffixes and folder names kept alongside inspections, and lists the
 * sibling folders that must not be treated as inspections.
 */
package com.normetra.operador.vistoria

import com.normetra.operador.armazenamento.GuardaDeFotos
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlin.time.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

private const val DADOS = "vistoria.json"
private const val RASCUNHO = "rascunho.json"
private const val DADOS_DA_LIBERACAO = "liberacao.json"
private const val TEMPORARIO = ".tmp"
private const val EXTENSAO_DA_FOTO = ".jpg"
private const val PASTA_DAS_DESCARTADAS = "descartadas"
private const val PRIMEIRA_COPIA = 1

/** Pastas que ficam junto das vistorias mas não são vistoria. */
internal val PASTAS_QUE_NAO_SAO_VISTORIA = setOf("liberacoes", PASTA_DAS_DESCARTADAS)

/**
 * As vistorias do aplicativo do operador, guardadas em pastas.
 *
 * Uma vistoria ocupa a sua pasta (nome igual ao texto da sua chave) com **tudo** o que
 * ela é: a ficha ("vistoria.json"), o rascunho ("rascunho.json") e as fotos
 * ("<arquivo da posição>.jpg").
 *
 * Guardar ficha e fotos **juntas**, fotos primeiro, garante que, quando a ficha diz que uma
 * foto está guardada, essa foto existe de verdade.
 *
 * Cada escrita é atômica (grava em um temporário, renomeia por cima): o que se lê é sempre
 * uma ficha íntegra.
 *
 * As vistorias descartadas (ver [descartar]) saem da sua pasta para "descartadas" sob a pasta
 * do armazém. As liberações ficam na pasta "liberacoes", uma subpasta por liberação.
 */
class ArmazemDeVistorias(
    /** A pasta em que as vistorias ficam; não precisa existir. */
    private val pasta: File,
    /** O relógio do app, para datar o que entra em "descartadas". */
    private val agora: () -> Instant,
) : GuardaDeVistorias, GuardaDeFotos {

    /**
     * Names listed in PASTAS_QUE_NAO_SAO_VISTORIA are never taken for plates. This migration runs
     * on every construction, so plate folders it skipped are tried again each time.
     */
    init {
        // Migração: uma pasta cujo nome não é chave de vistoria (pasta/<placa>/) passa a ser
        // a pasta da vistoria de ENTRADA dessa placa.
        pastas()
            .filter { it.name !in PASTAS_QUE_NAO_SAO_VISTORIA && ChaveDaVistoria.ler(it.name)==null }
            .forEach(::migrarParaAEntrada)

        // Recuperação: pasta/liberacoes/<id>/ com arquivos dentro e sem a liberacao.json
        // ganha uma ficha, com os dados da liberação em branco.
        pastasDasLiberacoes()
            .filter { !File(it, "liberacao.json").exists() && !it.list().isNullOrEmpty() }
            .forEach(::recuperarLiberacao)
    }

    /** Gera a ficha de uma liberação cujas fotos existem mas cujos dados se perderam. */
    private fun recuperarLiberacao(daLiberacao: File) {
        // Only the id survives, taken from the folder name.
        val liberacaoRecuperada = LiberacaoGuardada(
            liberacaoId = daLiberacao.name,
            // Os dados não existem mais: ficam em branco, e o motivo diz que não será enviada.
            estadiaId = "",
            placa = "",
            unidadeId = "",
            aparelhoId = "",
            naoEnviada = "Fotos de uma liberação sem ticket recuperadas neste aparelho, sem os dados da liberação: não serão enviadas.",
        )

        try {
            atualizarLiberacao(liberacaoRecuperada)
        } catch (e: IOException) {
            // Uma ficha que não pôde ser gravada não impede a criação do armazém.
        }
    }

    /**
     * Migra pasta/<placa>/ para a pasta da vistoria de ENTRADA dessa placa. Não sobrescreve
     * uma entrada existente.
     *
     * Uma pasta de placa cuja renomeação falha é deixada como está.
     */
    private fun migrarParaAEntrada(antiga: File) {
        val nova = pastaDa(ChaveDaVistoria(estadiaId = antiga.name, momento = MomentoDaVistoria.ENTRADA))
        // With an existing entry, the old plate folder stays untouched.
        if (nova.exists()) return

        try {
            // A failed move only ends this folder's migration; the others still go ahead.
            Files.move(antiga.toPath(), nova.toPath(), StandardCopyOption.ATOMIC_MOVE)
        } catch (e: IOException) {
            // A pasta que não pôde ser migrada fica onde estava.
        }
    }

    override fun guardar(vistoria: VistoriaGuardada, jpegs: Map<PosicaoDaFoto, ByteArray>) {
        // Primeiro as fotos, depois a vistoria: se a ficha diz que tem a foto, ela existe.
        jpegs.forEach { (posicao, jpeg) -> guardarFoto(vistoria.chaveDaVistoria, posicao, jpeg) }
        // Rascunho antigo não deve "sobreviver" à vistoria que veio para substituí-lo.
        pastaDa(vistoria.chaveDaVistoria).mkdirs()
        // The record is written before the draft is deleted. After a crash between the two, the
        // record wins and "lerRascunho" returns null for the stale draft.
        atualizar(vistoria)
        File(pastaDa(vistoria.chaveDaVistoria), "rascunho.json").delete()
    }

    override fun guardarFoto(chave: ChaveDaVistoria, posicao: PosicaoDaFoto, jpeg: ByteArray) {
        // The folder is created here so photos can be written before the record exists.
        val daVistoria = pastaDa(chave).also { it.mkdirs() }
        gravar(File(daVistoria, posicao.arquivo + ".jpg")) { it.writeBytes(jpeg) }
    }

    override fun guardarRascunho(rascunho: VistoriaGuardada) {
        val daVistoria = pastaDa(rascunho.chaveDaVistoria).also { it.mkdirs() }
        gravar(File(daVistoria, "rascunho.json"), JsonDaVistoria.paraTexto(rascunho))
    }

    override fun rascunhos(): List<VistoriaGuardada> =
        chaves().mapNotNull(::lerRascunho)

    override fun lerRascunho(chave: ChaveDaVistoria): VistoriaGuardada? {
        val daVistoria = pastaDa(chave)
        // A draft counts only while no saved record exists. This also hides a draft left behind
        // when "guardar" wrote the record but did not get to delete the draft.
        if (File(daVistoria, "vistoria.json").exists()) return null
        return lerDados(File(daVistoria, "rascunho.json"))?.let(JsonDaVistoria::deTexto)
    }

    override fun atualizar(vistoria: VistoriaGuardada) {
        gravar(File(pastaDa(vistoria.chaveDaVistoria), "vistoria.json"), JsonDaVistoria.paraTexto(vistoria))
    }

    override fun ler(chave: ChaveDaVistoria): VistoriaGuardada? =
        lerDados(File(pastaDa(chave), "vistoria.json"))?.let(JsonDaVistoria::deTexto)

    /**
     * A missing photo that the record lists makes the result null.
     */
    override fun fotos(vistoria: VistoriaGuardada): Map<PosicaoDaFoto, ByteArray>? =
        lerFotos(
            vistoria.fotos.associate { foto ->
                foto.posicao to File(pastaDa(vistoria.chaveDaVistoria), foto.posicao.arquivo + ".jpg")
            },
        )

    override fun todas(): List<VistoriaGuardada> =
        chaves().mapNotNull(::ler)

    override fun apagar(chave: ChaveDaVistoria) {
        // The result is ignored, so a partial delete leaves what it could not remove.
        pastaDa(chave).deleteRecursively()
    }

    override fun descartar(chave: ChaveDaVistoria) {
        guardarComoDescartada(pastaDa(chave), chave.texto)
    }

    /** Grava uma foto da liberação na pasta do aparelho: atômico, por baixo dos panos. */
    override fun guardar(chave: String, jpeg: ByteArray) {
        // [chave] is a path relative to the armazém folder, and its parent folders are created on
        // demand.
        val foto = File(pasta, chave)
        foto.parentFile.mkdirs()
        gravar(foto) { it.writeBytes(jpeg) }
    }

    /** Grava (ou regrava) a ficha da liberação dentro de sua propria subpasta. */
    override fun atualizarLiberacao(liberacao: LiberacaoGuardada) {
        val daLiberacao = pastaDaLiberacao(liberacao.liberacaoId).also { it.mkdirs() }
        gravar(File(daLiberacao, "liberacao.json"), JsonDaVistoria.liberacaoParaTexto(liberacao))
    }

    override fun lerLiberacao(liberacaoId: String): LiberacaoGuardada? =
        lerDados(File(pastaDaLiberacao(liberacaoId), "liberacao.json"))?.let(JsonDaVistoria::liberacaoDeTexto)

    /**
     * All entries of DocumentoFotografado must be present, or the result is null.
     */
    override fun fotosDaLiberacao(liberacao: LiberacaoGuardada): Map<DocumentoFotografado, ByteArray>? =
        // As fotos ficam no caminho dado por chaveNa, relativo à pasta do armazém.
        lerFotos(DocumentoFotografado.entries.associateWith { File(pasta, it.chaveNa(liberacao.liberacaoId)) })

    override fun liberacoes(): List<LiberacaoGuardada> =
        pastasDasLiberacoes().mapNotNull { lerLiberacao(it.name) }

    override fun apagarLiberacao(liberacaoId: String) {
        pastaDaLiberacao(liberacaoId).deleteRecursively()
    }

    override fun descartarLiberacao(liberacaoId: String) {
        guardarComoDescartada(pastaDaLiberacao(liberacaoId), "liberacao-$liberacaoId")
    }

    /**
     * Move [origem] para "descartadas" sob a pasta do armazém, numa pasta por dia. Se o nome
     * já existir, ganha o sufixo "-n": nada descartado antes é sobrescrito.
     *
     * Erros de I/O sobem para quem pediu o descarte.
     */
    private fun guardarComoDescartada(origem: File, nome: String) {
        // Discarding something that no longer exists does nothing, so a repeated discard is
        // harmless.
        if (!origem.exists()) return

        // Uma pasta por dia, pela data em UTC.
        val doDia = File(File(pasta, "descartadas"), agora().toLocalDateTime(TimeZone.UTC).date.toString())
            .also { it.mkdirs() }

        // The first free name wins and "-1" is never used. If "ABC" and "ABC-2" exist, the
        // destination is "ABC-3".
        val destino = generateSequence(1) { it + 1 }
            .map { File(doDia, if (it == 1) nome else "$nome-$it") }
            .first { !it.exists() }

        // An IOException here, including a refused atomic move, reaches the caller and leaves the
        // origin in place.
        Files.move(origem.toPath(), destino.toPath(), StandardCopyOption.ATOMIC_MOVE)
    }

    /** As subpastas de cada liberação, pelo nome. */
    private fun pastasDasLiberacoes(): List<File> =
        File(pasta, "liberacoes").listFiles().orEmpty()
            .filter { it.isDirectory }
            .sortedBy { it.name }

    /** A subpasta da vistoria [chave]. */
    private fun pastaDa(chave: ChaveDaVistoria): File =
        File(pasta, chave.texto)

    /** As subpastas da pasta do armazém, pelo nome. */
    private fun pastas(): List<File> =
        pasta.listFiles().orEmpty()
            .filter { it.isDirectory }
            .sortedBy { it.name }

    /** As chaves das vistorias guardadas. */
    private fun chaves(): List<ChaveDaVistoria> =
        pastas().mapNotNull { ChaveDaVistoria.ler(it.name) }

    /** A subpasta da liberacao [liberacaoId] */
    private fun pastaDaLiberacao(liberacaoId: String): File =
        File(File(pasta, "liberacoes"), liberacaoId)

    /** Grava em um temporario da mesma pasta e renomeia por cima: o que se lê é sempre íntegro. */
    private fun gravar(dados: File, texto: String) =
        gravar(dados) { it.writeText(texto) }

    /** Grava em um temporario da mesma pasta e renomeia por cima: o que se lê é sempre íntegro. */
    private fun gravar(arquivo: File, escrever: (File) -> Unit) {
        // The temporary file sits in the same folder so the move is a rename on one filesystem,
        // which ATOMIC_MOVE needs. A ".tmp" left by a crash is simply overwritten by the next
        // write.
        val temporario = File(arquivo.parentFile, "${arquivo.name}.tmp")

        escrever(temporario)

        // If this move throws, the previous file stays as it was and the ".tmp" remains.
        Files.move(
            temporario.toPath(),
            arquivo.toPath(),
            StandardCopyOption.REPLACE_EXISTING,
            StandardCopyOption.ATOMIC_MOVE,
        )
    }

    /** O texto de [dados], ou null se não for um arquivo. */
    private fun lerDados(dados: File): String? =
        dados.takeIf { it.isFile }?.readText()

    /** Lê todos os [arquivos] ou nenhum. */
    private fun <T> lerFotos(arquivos: Map<T, File>): Map<T, ByteArray>? {
        // Every file is checked before any is read, so a single missing photo returns null instead
        // of a partial map. An empty map of files gives an empty map, not null.
        if (arquivos.values.any { !it.isFile }) return null
        return arquivos.mapValues { (_, foto) -> foto.readBytes() }
    }
}
