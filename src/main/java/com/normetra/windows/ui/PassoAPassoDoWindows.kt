/*
 * Holds the install guide for putting Normetra on a customer's Windows machine, as fixed text for
 * the screen to show. An introduction explains the unsigned-program warnings, followed by seven
 * ordered sections built from SecaoDoPassoAPasso. The sections run from downloading, through
 * unblocking and running the installer, to the last-resort SmartScreen change and what happens
 * after install. The object holds no state beyond these values, which are built once when it is
 * first used.
 */
package com.normetra.windows.ui

/**
 * O passo a passo que coloca o Normetra no Windows do cliente, nas
 * palavras que a tela usa para mostrá-lo.
 */
object PassoAPassoDoWindows {

    /**
     * Being a const, the concatenated pieces form a single compile-time string. It tells the
     * customer why Windows may warn or block before any step is shown, and that menu names can
     * differ between Windows versions.
     */
    const val INTRODUCAO: String =
        "O Normetra ainda não tem certificado de assinatura da Microsoft, então o " +
            "Windows pode avisar ou bloquear na primeira instalação. Os nomes dos " +
            "menus podem mudar um pouco conforme a versão do Windows."

    /**
     * List order is the display order and must match the numbers written into each title, from
     * "1." to "7.", since nothing derives them. Only sections 4 and 6 set alerta, and every other
     * section leaves it null. In section 5, each "\\" becomes a single backslash, so the customer
     * reads %LOCALAPPDATA%\Programs\Normetra. Section 6 comes late on purpose, because its text
     * reserves it for when the earlier steps fail.
     */
    val secoes: List<SecaoDoPassoAPasso> = listOf(
        SecaoDoPassoAPasso(
            titulo = "1. Ao baixar",
            passos = listOf(
                "No Edge, se aparecer que o arquivo não é baixado com frequência: toque em … " +
                    "(Mais ações), depois em Manter, em Mostrar mais e em Manter mesmo assim.",
                "No Chrome, se aparecer o aviso no download: toque em Manter.",
            ),
        ),
        SecaoDoPassoAPasso(
            titulo = "2. Antes de extrair",
            passos = listOf(
                "Clique com o botão direito no arquivo baixado (Normetra-windows-x64.zip) " +
                    "e escolha Propriedades.",
                "Na aba Geral, embaixo, em Segurança, marque Desbloquear e toque em OK.",
                "Clique com o botão direito no arquivo, escolha Extrair Tudo… e extraia " +
                    "numa pasta.",
            ),
        ),
        SecaoDoPassoAPasso(
            titulo = "3. Ao rodar o Instalar.cmd",
            passos = listOf(
                "Se aparecer \"O Windows protegeu o computador\": toque em Mais informações " +
                    "e depois em Executar assim mesmo.",
                "O Normetra instala só para este usuário, sem senha de administrador, " +
                    "e abre sozinho.",
            ),
        ),
        SecaoDoPassoAPasso(
            titulo = "4. Windows 11: Controle Inteligente de Aplicativos",
            passos = listOf(
                "Se o Windows disser que bloqueou o Normetra sem oferecer Executar assim " +
                    "mesmo, é o Controle Inteligente de Aplicativos.",
                "Abra Segurança do Windows, Controle de aplicativos e do navegador, " +
                    "Configurações do Controle Inteligente de Aplicativos e escolha Desativado.",
            ),
            alerta = "Em muitas versões do Windows, depois de desligado, o Controle " +
                "Inteligente de Aplicativos só volta reinstalando o Windows.",
        ),
        SecaoDoPassoAPasso(
            titulo = "5. Se o antivírus remover o Normetra",
            passos = listOf(
                "Abra Segurança do Windows, Proteção contra vírus e ameaças e, em " +
                    "Configurações de proteção contra vírus e ameaças, Gerenciar configurações.",
                "Em Exclusões, toque em Adicionar ou remover exclusões, Adicionar uma " +
                    "exclusão, Pasta, e escolha %LOCALAPPDATA%\\Programs\\Normetra.",
                "Em Histórico de proteção, restaure o Normetra, se ele foi para a quarentena, " +
                    "e rode o Instalar.cmd de novo.",
            ),
        ),
        SecaoDoPassoAPasso(
            titulo = "6. Último recurso: SmartScreen",
            passos = listOf(
                "Só se os passos acima não bastarem, e com o responsável pela informática: " +
                    "em Segurança do Windows, Controle de aplicativos e do navegador, " +
                    "Configurações de proteção baseada em reputação, desligue Verificar " +
                    "aplicativos e arquivos.",
                "Instale o Normetra e ligue a opção de novo.",
            ),
            alerta = "Com a opção desligada, o computador fica menos protegido contra " +
                "programas baixados.",
        ),
        SecaoDoPassoAPasso(
            titulo = "7. Depois de instalado",
            passos = listOf(
                "O Normetra baixa as versões novas sozinho, sem passar pelo navegador, e " +
                    "não deve mostrar esses avisos de novo.",
                "Se uma atualização falhar, o aviso no canto da tela traz o motivo, " +
                    "o botão para tentar de novo e este passo a passo.",
            ),
        ),
    )
}
