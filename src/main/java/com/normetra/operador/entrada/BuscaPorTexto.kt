package com.normetra.operador.entrada

import java.util.Locale

/**
 * A busca por texto da Entrada: dobrar acentos e achar os itens da lista que "cabem" no que o
 * operador digitou. Genérica em `T`, sem depender de Android.
 */

/**
 * O texto dobrado pra BUSCAR sem depender de acento, espaço nas pontas nem caixa: tira os acentos,
 * APARA e baixa pra minúsculas — assim o operador acha "croi" em "CROI 5". `Locale.ROOT` evita erro
 * de letra quando o celular está em turco (aquele ponto no i).
 */
fun paraBusca(texto: String): String = semAcentos(texto.trim()).lowercase(Locale.ROOT)

/**
 * Os itens da lista cujo nome "cabe" no que foi digitado (não diferencia acento nem maiúscula de
 * minúscula):
 * • texto EM BRANCO ⇒ a LISTA TODA;
 * • texto preenchido ⇒ só os que têm o que foi digitado no nome DOBRADO.
 * SÓ os `maximo` PRIMEIROS (na ordem da lista).
 */
fun <T> List<T>.encontrados(texto: String, maximo: Int, nome: (T) -> String): List<T> {
    // The query is folded once, outside the filter. A blank query folds to "", which every name
    // contains, so blank input yields the first `maximo` items.
    val procurado = paraBusca(texto)
    // `take` runs after `filter`, so results keep list order; a negative `maximo` throws.
    return filter { paraBusca(nome(it)).contains(procurado) }.take(maximo)
}
