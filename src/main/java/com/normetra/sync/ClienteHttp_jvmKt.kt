@file:JvmName("ClienteHttp_jvmKt")

package com.normetra.sync

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp

/**
 * O cliente HTTP para a API humana do Normetra: a engine JVM/Android (OkHttp).
 */
fun clienteHttp(): HttpClient = HttpClient(OkHttp)
