/*
 * Builds the whole operator app in one object and exposes one factory method per screen that wires
 * a view model to shared pieces. The shared pieces are the HTTP client, the operator and
 * supervisor logins, the API clients, the local database and its sync connector, printing, the
 * local-network print service and the local repositories. Properties initialize top to bottom, and
 * the database is opened synchronously before anything that reads it. Lambdas that read navegacao,
 * sessao, atualizacao or conexao, all declared further down, only run once construction has
 * finished. Two scopes are shared: escopo on the main dispatcher and escopoDoEnvio on IO for
 * background jobs.
 */
package com.normetra.windows

import com.normetra.auth.ApiDaSessaoHttp
import com.normetra.dados.AberturaDeEstadia
import com.normetra.dados.CadastroDoCatalogoLocal
import com.normetra.dados.CatalogoLocal
import com.normetra.dados.Permissao
import com.normetra.dados.PermissoesLocais
import com.normetra.dados.ValidacaoDaEntrega
import com.normetra.operador.aparelho.AparelhoViewModel
import com.normetra.operador.aparelho.IdentidadeDoAparelho
import com.normetra.operador.api.ChamadasExtrasHttp
import com.normetra.operador.armazenamento.ContagemNasPreferencias
import com.normetra.operador.armazenamento.PastaDeArquivos
import com.normetra.operador.autorizacao.AutorizacaoOnline
import com.normetra.operador.caixa.CaixaDaOperacao
import com.normetra.operador.caixa.CaixaDaUnidadeNoServidor
import com.normetra.operador.caixa.CaixaLocal
import com.normetra.operador.caixa.CaixaViewModel
import com.normetra.operador.caixa.CaixasDoOperador
import com.normetra.operador.caixa.MovimentoDoCaixaViewModel
import com.normetra.operador.caixa.MovimentosLocais
import com.normetra.operador.configuracao.ConfiguracaoDoApp
import com.normetra.operador.consulta.ConferenciaDoQR
import com.normetra.operador.consulta.ConsultaLocal
import com.normetra.operador.consulta.ConsultaViewModel
import com.normetra.operador.consulta.DestinoDoQR
import com.normetra.operador.consulta.DiaDoHistorico
import com.normetra.operador.consulta.HistoricoDeSaidas
import com.normetra.operador.consulta.HistoricoDeSaidasViewModel
import com.normetra.operador.consulta.HistoricoDoVeiculo
import com.normetra.operador.desconto.DescontoDaSaidaViewModel
import com.normetra.operador.desconto.DescontosLocais
import com.normetra.operador.documento.DocumentosDoServidor
import com.normetra.operador.documento.ImpressaoDoServidorViewModel
import com.normetra.operador.entrada.ReconhecimentoDoVeiculo
import com.normetra.operador.entrada.RegistroDeEntradaComMemoria
import com.normetra.operador.entrada.UsoDoCatalogoLocal
import com.normetra.operador.entrada.VeiculosVistosLocal
import com.normetra.operador.entrada.EscolhasDaEntradaViewModel
import com.normetra.operador.estadia.CorrecaoDePlacaViewModel
import com.normetra.operador.estadia.CorrecaoLocal
import com.normetra.operador.estadia.EdicaoDaEntradaLocal
import com.normetra.operador.estadia.EdicaoDaEntradaViewModel
import com.normetra.operador.estadia.EntradaDuplicada
import com.normetra.operador.estadia.EntradasDuplicadasLocal
import com.normetra.operador.estadia.MudancaDaEstadiaViewModel
import com.normetra.operador.estadia.MudancaLocal
import com.normetra.operador.estadia.PermissoesDaMudanca
import com.normetra.operador.estadia.TrocaDeVagaLocal
import com.normetra.operador.estadia.TrocaDeVagaViewModel
import com.normetra.operador.estorno.EstornoLocal
import com.normetra.operador.estorno.EstornoViewModel
import com.normetra.operador.fila.EntregaDoPedido
import com.normetra.operador.fila.FilaLocal
import com.normetra.operador.fila.FilaViewModel
import com.normetra.operador.fila.LiberacaoLocal
import com.normetra.operador.fila.LiberacaoSemTicketViewModel
import com.normetra.operador.fila.PedidoDeRetiradaViewModel
import com.normetra.operador.fila.PedidoNaTela
import com.normetra.operador.fila.PedidoSemTicket
import com.normetra.operador.fila.PermissoesDaFila
import com.normetra.operador.fila.Relogio
import com.normetra.operador.fila.ATUALIZACAO_DA_ESPERA
import com.normetra.operador.fila.ATUALIZACAO_DO_PRAZO
import com.normetra.operador.impressao.AtendimentoDosPedidos
import com.normetra.operador.impressao.AparelhosDaUnidade
import com.normetra.operador.impressao.EmissaoDoTicket
import com.normetra.operador.impressao.EnderecoDoWindowsNoBanco
import com.normetra.operador.impressao.EscolhaDaImpressoraViewModel
import com.normetra.operador.impressao.ImpressaoDoTicket
import com.normetra.operador.impressao.ImpressaoDosCelularesViewModel
import com.normetra.operador.impressao.ImpressoesDoWindows
import com.normetra.operador.impressao.ImpressoesRecebidasViewModel
import com.normetra.operador.impressao.ImpressoraDoComputadorNoBanco
import com.normetra.operador.impressao.ImpressoraPreferida
import com.normetra.operador.impressao.PedidosDeImpressaoLocais
import com.normetra.operador.impressao.PermissoesDaReimpressao
import com.normetra.operador.impressao.RecusasDoWindows
import com.normetra.operador.impressao.tratadorDeErros
import com.normetra.operador.impressao.ReimpressaoDoTicketViewModel
import com.normetra.operador.impressao.ReimpressaoLocal
import com.normetra.operador.impressao.ReimpressoesComServidor
import com.normetra.operador.impressao.ResultadoDaImpressao
import com.normetra.operador.impressao.TicketNoServidor
import com.normetra.operador.impressao.WindowsPadrao
import com.normetra.operador.impressao.redelocal.AnuncioNaRedeLocal
import com.normetra.operador.impressao.redelocal.CelularesPareados
import com.normetra.operador.impressao.redelocal.EnderecosDaRedeLocal
import com.normetra.operador.impressao.redelocal.ServidorDaRedeLocal
import com.normetra.operador.impressao.redelocal.ServidorHttpDaRedeLocal
import com.normetra.operador.impressao.redelocal.SessaoDePareamento
import com.normetra.operador.impressao.redelocal.WindowsDaRedeLocal
import com.normetra.operador.inicio.InicioLocal
import com.normetra.operador.inicio.InicioViewModel
import com.normetra.operador.inicio.PendenciaDaHomeViewModel
import com.normetra.operador.mapa.MapaDaUnidade
import com.normetra.operador.mapa.MapaLocal
import com.normetra.operador.mapa.MapaViewModel
import com.normetra.operador.mapa.MontagemDoMapa
import com.normetra.operador.mapa.VagaLivre
import com.normetra.operador.marca.ApiDaSessaoComAMarca
import com.normetra.operador.marca.BaixaDoLogo
import com.normetra.operador.marca.LogosGuardados
import com.normetra.operador.marca.MarcaDaRedeViewModel
import com.normetra.operador.marca.MarcaNaTela
import com.normetra.operador.marca.MarcasDaRede
import com.normetra.operador.mensalista.MensalistasLocais
import com.normetra.operador.navegacao.NavegacaoDoOperador
import com.normetra.operador.navegacao.Tela
import com.normetra.operador.pagamento.EdicaoDaFormaDePagamentoLocal
import com.normetra.operador.pagamento.EdicaoDaFormaDePagamentoViewModel
import com.normetra.operador.pagamento.PermissoesDaEdicaoDoMeio
import com.normetra.operador.patio.AcessoDaEntrada
import com.normetra.operador.patio.HorarioDaUnidade
import com.normetra.operador.patio.NovaEntradaViewModel
import com.normetra.operador.patio.PatioLocal
import com.normetra.operador.patio.PatioViewModel
import com.normetra.operador.pendencia.PendenciasLocais
import com.normetra.operador.recibo.PermissoesDoRecibo
import com.normetra.operador.recibo.ReciboLocal
import com.normetra.operador.recibo.ReciboNoServidor
import com.normetra.operador.recibo.ReciboViewModel
import com.normetra.operador.recibo.RecibosComServidor
import com.normetra.operador.reserva.ReservasLocais
import com.normetra.operador.saida.CalculadoraDaSaida
import com.normetra.operador.saida.CondicoesDaSaida
import com.normetra.operador.saida.EntregaAposASaida
import com.normetra.operador.saida.RetiradaAposOPagamento
import com.normetra.operador.saida.SaidaLocal
import com.normetra.operador.saida.SaidaViewModel
import com.normetra.operador.servico.ServicoDaEstadiaViewModel
import com.normetra.operador.servico.ServicosLocais
import com.normetra.operador.sessao.AcessoSemInternet
import com.normetra.operador.sessao.CofreDoAcesso
import com.normetra.operador.sessao.SessaoViewModel
import com.normetra.operador.sincronizacao.Atualizacao
import com.normetra.operador.sincronizacao.progressoDoSync
import com.normetra.operador.sincronizacao.AvisosDoUpload
import com.normetra.operador.sincronizacao.SessaoDaAtualizacao
import com.normetra.operador.sincronizacao.UnidadesVinculadas
import com.normetra.operador.treinamento.ModoTreinamento
import com.normetra.operador.treinamento.ModoTreinamentoViewModel
import com.normetra.operador.vistoria.ArmazemDeVistorias
import com.normetra.operador.vistoria.EnvioDaVistoria
import com.normetra.operador.vistoria.EstadiaDaVistoria
import com.normetra.operador.vistoria.FilaDeVistorias
import com.normetra.operador.vistoria.OfertaDeVistoria
import com.normetra.operador.vistoria.ResumoDasVistorias
import com.normetra.operador.vistoria.RoteiroLocal
import com.normetra.operador.vistoria.VistoriaViewModel
import com.normetra.operador.vistoria.VistoriasOferecidas
import com.normetra.sync.AvisosGuardados
import com.normetra.sync.BancoEmQuarentena
import com.normetra.sync.BancoLocalAberto
import com.normetra.sync.ClienteDaApi
import com.normetra.sync.clienteHttp
import com.normetra.sync.ConectorNormetra
import com.normetra.sync.EstadoDaConexao
import com.normetra.sync.FilaDeEnvio
import com.normetra.sync.IndicadorDeConexao
import com.normetra.sync.LimpezaDaSaida
import com.normetra.sync.RegistroDoDispositivo
import com.normetra.sync.RegistrosDoUpload
import com.normetra.sync.TipoDeDispositivo
import com.normetra.sync.UploadDaFila
import com.normetra.ticket.TicketImpresso
import com.normetra.windows.cifra.SegredosDoPerfil
import com.normetra.windows.firebase.AutenticacaoFirebaseRest
import com.normetra.windows.firebase.LoginGuardado
import com.normetra.windows.firebase.SemLoginGuardado
import com.normetra.windows.impressao.FilasDeImpressao
import com.normetra.windows.impressao.FilasDoWindows
import com.normetra.windows.impressao.ImpressoraDoComputador
import com.normetra.windows.impressao.ImpressoraSerial
import com.normetra.windows.impressao.PortasDoWindows
import com.normetra.windows.impressao.PortasSeriais
import com.normetra.windows.impressao.RegistroDaFilaEmArquivo
import com.normetra.windows.impressao.SocketsTcp
import com.normetra.windows.rede.InternetDoComputador
import com.normetra.windows.sistema.ProcessoDoSistema
import com.normetra.windows.sistema.SistemaOperacional
import com.normetra.windows.ui.MolduraDaUnidade
import com.normetra.windows.vistoria.AgendadorEmCorrotina
import java.nio.file.Path
import kotlin.time.Clock
import kotlin.time.Duration.Companion.seconds
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.datetime.TimeZone

private const val NOME_DO_COMPUTADOR = "COMPUTERNAME"
private const val ARQUIVO_DO_BANCO = "normetra-cifrado.db"
private const val ARQUIVO_DO_BANCO_SEM_CIFRA = "normetra.db"
private const val PASTA_DAS_VISTORIAS = "vistorias"
private const val PASTA_DA_MARCA = "marca"
private const val PASTA_DOS_LOGS = "logs"

/**
 * A fiação do operador Windows: rede, persistência, sessão, navegação e as telas.
 */
@MontagemForaDaCobertura
class MontagemDoOperador(
    configuracao: ConfiguracaoDoApp,
    versaoDoApp: String,
    segredos: SegredosDoPerfil,
    pasta: Path,
) : MolduraDaUnidade {
    /**
     * App-wide scope. The SupervisorJob keeps one failed child from cancelling its siblings.
     * Main.immediate runs a launched block at once when the caller is already on the main thread,
     * instead of re-dispatching it. Screen factories pass this scope next to the screen's own
     * scope, often as escopoDaGravacao, so work handed to it is not cancelled with the screen.
     */
    private val escopo = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Raw JVM os.name value. It feeds the platform label, the serial-port and print-queue lookups,
     * the model string in aparelho and the computer-name fallback in atenderOsCelulares.
     */
    private val sistema = System.getProperty("os.name")
    /**
     * Derived once from the same os.name string and passed to both ClienteDaApi instances and to
     * ChamadasExtrasHttp.
     */
    private val plataforma = SistemaOperacional.de(sistema).plataforma
    /**
     * The single clock handed to every collaborator below, so all timestamps in this assembly come
     * from the same source.
     */
    internal val agora: () -> Instant = { Clock.System.now() }

    /**
     * One HTTP client for everything here: both Firebase logins, both API clients, the extra calls
     * and the logo download.
     */
    private val http = clienteHttp()

    /**
     * Preferences and cipher come from the profile secrets. The operator login, device identity,
     * paired phones, offline access, training flag, preferred printer and queue counts all receive
     * these values.
     */
    internal val preferencias = segredos.preferencias
    internal val cifrador = segredos.cifrador
    /**
     * The operator's Firebase login, kept between runs through LoginGuardado. It is the token
     * provider for the main API client, the extra calls and the PowerSync connector, and
     * SessaoViewModel signs in through it.
     */
    private val autenticacao =
        AutenticacaoFirebaseRest(
            http,
            configuracao.firebaseApiKey,
            configuracao.firebaseProjectId,
            LoginGuardado(preferencias, cifrador),
            agora,
        )
    /**
     * Main API client, authenticated as the operator. Its desatualizado value feeds the
     * navigation. It backs the session, upload, device registration, receipt, server document,
     * cash and inspection calls below.
     */
    private val api =
        ClienteDaApi(
            http,
            configuracao.urlDaApi,
            plataforma,
            versaoDoApp,
            autenticacao,
        )

    // A autenticação do supervisor, sem login guardado e separada da do operador.
    private val autenticacaoDoSupervisor =
        AutenticacaoFirebaseRest(
            http,
            configuracao.firebaseApiKey,
            configuracao.firebaseProjectId,
            SemLoginGuardado,
            agora,
        )
    /**
     * A second API client bound to the supervisor's login, so a supervisor approving an action
     * does not touch the operator's token. It is used only by autorizacaoDoSupervisor.
     */
    private val apiDoSupervisor =
        ApiDaSessaoHttp(
            ClienteDaApi(
                http,
                configuracao.urlDaApi,
                plataforma,
                versaoDoApp,
                autenticacaoDoSupervisor,
            ),
        )

    // As chamadas extras usam o token do operador.
    private val chamadasExtras = ChamadasExtrasHttp(http, configuracao.urlDaApi, plataforma, versaoDoApp, autenticacao)

    internal val internet = InternetDoComputador.daApi(configuracao.urlDaApi)

    /**
     * Pending-queue counters kept in preferences. The init block fills them from FilaDeEnvio on
     * the IO send scope.
     */
    internal val contagemDaFila = ContagemNasPreferencias(preferencias)

    // O banco local é aberto antes de qualquer tela, esperando no dispatcher de IO.
    private val aberto: BancoLocalAberto =
        runBlocking(Dispatchers.IO) {
            // runBlocking on IO holds the constructing thread until the database is open, so every
            // property below can use banco directly. AbrindoOBancoDoOperador receives this
            // assembly while it is still half built. Any member that code reads must therefore be
            // declared above this line, or it is still uninitialized at this point.
            AbrindoOBancoDoOperador(pasta, this@MontagemDoOperador)(this)
        }
    /**
     * Every local repository, the sync connection, the upload queue and the exit cleanup below act
     * on this one database object.
     */
    private val banco = aberto.banco
    /**
     * Passed through as the opening reported it. It is null when BancoLocalAberto carries no
     * quarantine.
     */
    val quarentena: BancoEmQuarentena? = aberto.quarentena

    /**
     * Device identity kept encrypted in preferences. Its id() is read by the upload queue, the
     * printer records, the LAN service and the ticket seeds.
     */
    private val identidade = IdentidadeDoAparelho(preferencias, cifrador)

    /**
     * Upload notices stored in the local database. They are loaded in init on escopo and shared
     * with the yard, home and cash screens.
     */
    private val avisos = AvisosDoUpload(AvisosGuardados(banco), agora, escopo)

    /**
     * Connector used by conectarSync. It takes the PowerSync endpoint, the operator's tokens and
     * an upload path that sends queued writes through the main API with this device's id.
     */
    private val conector =
        ConectorNormetra(
            endpointPowerSync = configuracao.endpointPowerSync,
            provedorDeToken = autenticacao,
            envioDaFila = UploadDaFila(api, identidade.id(), avisos),
        )

    /**
     * Training flag kept in preferences. Callers read treinamento.ativo.value inside lambdas, so
     * each read sees the mode at that moment, not the mode at wiring time.
     */
    private val treinamento = ModoTreinamento(preferencias)

    /**
     * Printer facade over three transports: the serial ports found for this OS, the system print
     * queues driven through a ProcessoDoSistema with a 30 second limit, and TCP sockets. All three
     * use the IO dispatcher.
     */
    private val impressora =
        ImpressoraDoComputador(
            serial = ImpressoraSerial(PortasSeriais.doSistema(sistema, PortasDoWindows), Dispatchers.IO),
            filas =
                FilasDeImpressao.doSistema(
                    sistema,
                    FilasDoWindows,
                    ProcessoDoSistema(30.seconds),
                ),
            rede = SocketsTcp,
            contexto = Dispatchers.IO,
        )
    private val impressoraPreferida = ImpressoraPreferida(preferencias)

    /**
     * Paired phones kept encrypted. The same instance goes to the LAN server, the phone printing
     * screen and the received prints screen.
     */
    private val celularesPareados = CelularesPareados(preferencias, cifrador)
    /**
     * One pairing session shared by the LAN server and ImpressaoDosCelularesViewModel, so both act
     * on the same pairing state.
     */
    private val sessaoDePareamento = SessaoDePareamento(agora)

    /**
     * Print and refusal records live in the database. Both reach ImpressoesRecebidasViewModel
     * through recentes(), and refusals are also written by the LAN server.
     */
    private val impressoesDoWindows = ImpressoesDoWindows(banco, MontagemDoOperadorRecusasDoWindows1(this))
    private val recusasDoWindows = RecusasDoWindows(banco, MontagemDoOperadorRecusasDoWindows1(this))
    private val pedidosDeImpressao = PedidosDeImpressaoLocais(banco)

    /**
     * Lazy, so identidade.id() is first read when the default-Windows mark is used, not during
     * construction.
     */
    internal val windowsPadrao by lazy { WindowsPadrao(banco, identidade.id().toString()) }

    /**
     * Lazy for the same reason. gravar is called by the printer choice screen and once each time
     * the LAN service starts, and publicada feeds the phone printing screen.
     */
    private val impressoraNoBanco by lazy { ImpressoraDoComputadorNoBanco(banco, identidade.id().toString()) }

    // Falha ao subir o servidor da rede local vira um aviso, não um erro.
    private val problemaDoServico = MutableStateFlow<String?>(null)
    /**
     * Read-only view of the LAN service problem. It is null after a successful start; otherwise it
     * holds the message set in atenderOsCelulares.
     */
    val problemaDoServicoDosCelulares: StateFlow<String?> = problemaDoServico.asStateFlow()

    /**
     * Plate, QR and other-record checks shared by the entry, lookup and exit screens. The training
     * flag is read through the lambda each time it is needed.
     */
    private val conferencias =
        ConferenciasDoBalcao(
            banco,
            api,
            { treinamento.ativo.value },
            agora,
        )
    private val roteiroLocal = RoteiroLocal(banco)

    /**
     * Permission source for every screen. observar(user, unit, permission) yields a Boolean flow
     * that each view model receives next to somenteLeitura.
     */
    private val permissoes = PermissoesLocais(banco)
    /**
     * The repositories from here down share the one database. Those given agora get the common
     * clock.
     */
    private val caixaLocal = CaixaLocal(banco, agora)
    private val movimentosLocais = MovimentosLocais(banco, agora)
    private val estornoLocal = EstornoLocal(banco, agora)
    private val saidaLocal = SaidaLocal(banco)
    private val descontosLocais = DescontosLocais(banco, agora)
    private val inicioLocal = InicioLocal(banco)
    private val mapaLocal = MapaLocal(banco)
    private val catalogo = CatalogoLocal(banco)
    private val cadastroNoCatalogo = CadastroDoCatalogoLocal(banco, agora)
    private val usoDoCatalogo = UsoDoCatalogoLocal(banco)
    /**
     * Receives a reference to redeDaSessao, which reads navegacao. navegacao is declared further
     * down, so this reference must not be invoked before construction ends.
     */
    private val veiculosVistos = VeiculosVistosLocal(banco, ::redeDaSessao)
    /**
     * Uses the same VeiculosVistosLocal instance as new entries and plate recognition, so both
     * paths share one seen-vehicle memory.
     */
    private val edicaoDaEntradaLocal = EdicaoDaEntradaLocal(banco, veiculosVistos)

    private val edicaoDaFormaDePagamentoLocal = EdicaoDaFormaDePagamentoLocal(banco)
    private val filaLocal = FilaLocal(banco)
    /**
     * Network branding. Logos are kept under the marca folder of the profile path and downloaded
     * with the shared client on IO, with the work launched in escopo.
     */
    private val marcas =
        MarcasDaRede(
            logos = LogosGuardados(preferencias, PastaDeArquivos(pasta.resolve("marca").toFile())),
            baixar = BaixaDoLogo(http)::baixar,
            escopo = escopo,
            contexto = Dispatchers.IO,
        )
    /**
     * Session API wrapped with the branding. It is handed to SessaoViewModel and used by
     * Atualizacao to query eu.
     */
    private val apiDaSessao = ApiDaSessaoComAMarca(ApiDaSessaoHttp(api), marcas)

    private val mudancaLocal = MudancaLocal(banco)
    private val correcaoLocal = CorrecaoLocal(banco)
    private val trocaDeVagaLocal = TrocaDeVagaLocal(banco)
    private val pendenciasLocais = PendenciasLocais(banco)
    private val liberacaoLocal = LiberacaoLocal(banco)
    private val entradasDuplicadas = EntradasDuplicadasLocal(banco)
    /**
     * Inspection files live in the vistorias folder under the profile path and are stamped with
     * the shared clock.
     */
    private val armazem = ArmazemDeVistorias(pasta.resolve("vistorias").toFile(), agora)
    /**
     * File log in the logs folder. It also receives the clock and System.err's println, and its
     * handler is attached to escopoDoEnvio below.
     */
    private val registroDaFila = RegistroDaFilaEmArquivo(pasta.resolve("logs"), agora, System.err::println)

    /**
     * Background scope on IO for inspection sending, queue counts, LAN order handling, printer
     * publishing and address announcing. The SupervisorJob keeps one failed job from cancelling
     * the others, and registroDaFila's handler receives any uncaught failure.
     */
    private val escopoDoEnvio =
        CoroutineScope(
            SupervisorJob() + Dispatchers.IO + registroDaFila.tratadorDeErros(),
        )
    /**
     * The explicit type lets the scheduler's lambda name filaDeVistorias itself. The lambda is
     * evaluated only after this property has been assigned, so the scheduler gets the finished
     * queue rather than an uninitialized field.
     */
    private val filaDeVistorias: FilaDeVistorias =
        FilaDeVistorias(
            armazem,
            AgendadorEmCorrotina(escopoDoEnvio, { filaDeVistorias }),
            EnvioDaVistoria(api, chamadasExtras, agora),
            escopoDoEnvio,
        )

    /**
     * Offline access, kept in an encrypted cofre on the Default dispatcher. aparelho stores the
     * device here when registration completes, and SessaoViewModel receives it as semInternet.
     */
    private val acessoSemInternet =
        AcessoSemInternet(
            cofre = CofreDoAcesso(preferencias, cifrador),
            agora = agora,
            Dispatchers.Default,
        )

    /**
     * Navigation holds the current screen. temEnvioPendente is true while PowerSync has a pending
     * CRUD transaction or the inspection queue still has work. encerrar stops the updates first,
     * then runs LimpezaDaSaida on the database with the current time, then ends the session. These
     * callbacks read atualizacao, sessao and conexao, declared after this property, so they may
     * only run after construction.
     */
    override val navegacao: NavegacaoDoOperador =
        NavegacaoDoOperador(
            escopo = escopo,
            conectarSync = ::conectarSync,
            temEnvioPendente = { banco.getNextCrudTransaction() != null || filaDeVistorias.temPendente() },
            encerrar = {
                atualizacao.interromper()
                LimpezaDaSaida.limpar(banco, agora())
                sessao.encerrar()
            },
            appDesatualizado = api.desatualizado,
            envioParado = {
                conexao.envioParado.value?.texto(TimeZone.currentSystemDefault())
            },
        )

    /**
     * Login state machine. After an online sign-in, or an offline one through acessoSemInternet,
     * it hands control to navegacao through the two callbacks.
     */
    val sessao: SessaoViewModel =
        SessaoViewModel(
            escopo = escopo,
            api = apiDaSessao,
            autenticacao = autenticacao,
            preferencias = preferencias,
            semInternet = acessoSemInternet,
            aoEntrarSemInternet = navegacao::entrouSemInternet,
            aoAutenticar = navegacao::autenticado,
        )
    /**
     * Branding for the screen, recomputed as the session stage changes. Only the view model's
     * marca flow is kept, not the view model itself.
     */
    val marca: StateFlow<MarcaNaTela> =
        MarcaDaRedeViewModel(escopo, sessao.etapa, marcas, Dispatchers.IO)
            .marca

    /**
     * Update coordinator. reconectar disconnects the database before calling conectarSync, so the
     * new connection starts from a closed one. User changes, lost access and unit time-zone
     * changes are routed to navegacao, alongside this JVM's default zone id.
     */
    override val atualizacao: Atualizacao =
        Atualizacao(
            escopo = escopo,
            reconectar = { banco.disconnect(); conectarSync() },
            consultarEu = apiDaSessao::eu,
            sessao = SessaoDaAtualizacao(
                aoMudarUsuario = AtualizacaoAtualizarUsuario(navegacao),
                aoPerderAcesso = AtualizacaoSair(navegacao),
                fusoDaUnidade = AtualizacaoFusoHorario(navegacao),
                fusoDoAparelho = java.util.TimeZone.getDefault().id,
            ),
            progresso = banco.progressoDoSync(),
            agora = agora,
        )

    /**
     * Connection indicator built from the update status, the pending upload count and the
     * stalled-upload record, both read from the database.
     */
    override val conexao: IndicadorDeConexao =
        IndicadorDeConexao(
            escopo = escopo,
            situacao = atualizacao.situacaoExibida(),
            pendentes = FilaDeEnvio(banco).pendentes(),
            envioParado = RegistrosDoUpload(banco).envioParado(),
        )
    /**
     * Snapshot check against the indicator's current state. It is given to the cash view model so
     * it can test connectivity when it acts.
     */
    private val offline: () -> Boolean = { conexao.estado.value is EstadoDaConexao.Offline }

    /**
     * Emits the label while training is on and null while it is off.
     */
    override val faixaDoTreinamento: Flow<String?> =
        treinamento.ativo.map { ativo -> if (ativo) "Modo treinamento" else null }

    /**
     * Inspections count as offline only while the connection state is `Offline`.
     */
    override val resumoDasVistorias: Flow<ResumoDasVistorias> =
        filaDeVistorias.resumo(VistoriaOfflineFlow(conexao.estado))

    /**
     * Runs after every property above is set. It resumes queued inspections, loads the upload
     * notices on escopo, and copies the queue counts into preferences on the IO send scope.
     */
    init {
        filaDeVistorias.retomar()
        escopo.launch { avisos.carregar() }
        escopoDoEnvio.launch { FilaDeEnvio(banco).guardarContagens(contagemDaFila) }
    }

    /**
     * Removes one queued inspection by its key.
     */
    override fun descartarEnvio(chave: String) {
        filaDeVistorias.descartar(chave)
    }

    /**
     * Device registration screen for this computer. The model string is os.name plus os.arch, for
     * example "Windows 11 amd64". When the device is ready, it is stored for offline access first
     * and only then handed to navegacao.
     */
    fun aparelho(escopoDaTela: CoroutineScope): AparelhoViewModel =
        AparelhoViewModel(
            escopo = escopoDaTela,
            unidades = UnidadesVinculadas(banco).observar(),
            identidade = identidade,
            registrar = RegistroDoDispositivo(api)::registrar,
            preferencias = preferencias,
            modelo = "$sistema ${System.getProperty("os.arch")}",
            tipo = TipoDeDispositivo.PC,
            aoFicarPronto = { aparelho ->
                acessoSemInternet.guardarAparelho(aparelho)
                navegacao.aparelhoPronto(aparelho)
            },
        )

    // A bolinha da aba Fila: 0 some, 1+ acende.
    override fun seloDaFila(unidadeId: String): Flow<String?> =
        filaLocal.pedidos(unidadeId).map { pedidos ->
            if (pedidos.isEmpty()) null else pedidos.size.toString()
        }

    /**
     * Yard list for the unit. Entering a vehicle follows the ESTADIA_ENTRADA permission, and
     * read-only sessions are flagged separately.
     */
    fun patio(escopoDaTela: CoroutineScope, tela: Tela.Operacional): PatioViewModel =
        PatioViewModel(
            escopo = escopoDaTela,
            estadias = patioLocal(tela).estadias(tela.aparelho.unidade.id),
            horario = horario(tela),
            avisosDoUpload = avisos,
            somenteLeitura = tela.sessao.eu.somenteLeitura,
            permissaoDeEntrada = permissoes.observar(
                tela.sessao.eu.usuarioId,
                tela.aparelho.unidade.id,
                Permissao.ESTADIA_ENTRADA,
            ),
        )

    /**
     * Each call builds a fresh ImpressaoDoTicket for this screen's network, device and time zone,
     * and returns its imprimir as a suspend function.
     */
    private fun imprimirTicket(tela: Tela.Operacional): suspend (AberturaDeEstadia) -> ResultadoDaImpressao =
        impressaoDoTicket(tela)::imprimir

    /**
     * Joins ticket emission with the shared printer and the preferred-printer choice. Every print
     * path in this class goes through this combination.
     */
    private fun impressaoDoTicket(tela: Tela.Operacional) =
        ImpressaoDoTicket(emissaoDoTicket(tela), impressora, impressoraPreferida)

    /**
     * Ticket content depends on the session network, this device, the unit time zone and a seed
     * derived from the device identity.
     */
    private fun emissaoDoTicket(tela: Tela.Operacional) =
        EmissaoDoTicket(tela.sessao.rede, tela.aparelho, horario(tela), SementeDoAparelho(identidade))

    /**
     * A new PatioLocal on each call, bound to this screen's ticket emission. The training flag is
     * read through the lambda when the repository needs it.
     */
    private fun patioLocal(tela: Tela.Operacional) =
        PatioLocal(banco, agora, { treinamento.ativo.value }, MontagemDoOperadorPatioLocal2(emissaoDoTicket(tela)))

    /**
     * Reprint screen. The user and unit are taken once from the screen. The ticket can also be
     * looked up on the server for the unit through TicketNoServidor.
     */
    fun reimpressaoDoTicket(
        escopoDaTela: CoroutineScope,
        tela: Tela.Operacional,
        estadiaId: String,
    ): ReimpressaoDoTicketViewModel {
        val unidade = tela.aparelho.unidade.id
        val usuario = tela.sessao.eu.usuarioId
        return ReimpressaoDoTicketViewModel(
            escopoDaTela,
            escopo,
            estadiaId,
            usuario,
            PermissoesDaReimpressao(
                permissoes.observar(usuario, unidade, Permissao.ESTADIA_ENTRADA),
                tela.sessao.eu.somenteLeitura,
            ),
            ReimpressaoLocal(banco),
            MontagemDoOperadorReimpressaoDoTicket1(impressaoDoTicket(tela)),
            MontagemDoOperadorReimpressaoDoTicket2(emissaoDoTicket(tela)),
            TicketNoServidor(chamadasExtras, unidade)::buscar,
            agora,
        )
    }

    /**
     * Receipt screen, gated by ESTADIA_SAIDA. Receipts come from RecibosComServidor, which is
     * given both the local copy and the server source for the unit.
     */
    fun reciboDaEstadia(escopoDaTela: CoroutineScope, tela: Tela.Operacional, estadiaId: String): ReciboViewModel {
        val unidade = tela.aparelho.unidade.id
        return ReciboViewModel(
            escopoDaTela,
            escopo,
            estadiaId,
            unidade,
            PermissoesDoRecibo(
                permissoes.observar(tela.sessao.eu.usuarioId, unidade, Permissao.ESTADIA_SAIDA),
                tela.sessao.eu.somenteLeitura,
            ),
            RecibosComServidor(ReciboLocal(banco, tela.sessao.rede), ReciboNoServidor(api, unidade)),
            MontagemDoOperadorReciboDaEstadia1(impressaoDoTicket(tela)),
            agora,
        )
    }

    /**
     * Builds a sample ticket at the current time. No printer is involved.
     */
    fun ticketDeExemplo(tela: Tela.Operacional): TicketImpresso = emissaoDoTicket(tela).exemplo(agora())

    /**
     * Choosing a printer also writes the choice to the database through impressoraNoBanco.gravar.
     */
    fun escolhaDaImpressora(escopoDaTela: CoroutineScope): EscolhaDaImpressoraViewModel =
        EscolhaDaImpressoraViewModel(escopoDaTela, impressora, impressoraPreferida, impressoraNoBanco::gravar)

    /**
     * Sobe o servidor da rede local para os celulares da unidade e passa a atender os pedidos
     * de impressão; fechar o retorno para o atendimento, a publicação do endereço e o servidor.
     */
    fun atenderOsCelulares(tela: Tela.Operacional): AutoCloseable {
        // Device id as text, shared by the order handler, the LAN identity and the address
        // announcement.
        val aparelhoId = identidade.id().toString()
        // Order handler shared by the queue job and the LAN server. It gets the Windows print
        // records, the order store, a reprint source that tries local data and the server, this
        // screen's ticket building and printing, the clock and the file log.
        val atendimento =
            AtendimentoDosPedidos(
                aparelhoId,
                impressoesDoWindows,
                pedidosDeImpressao,
                ReimpressoesComServidor(
                    ReimpressaoLocal(banco),
                    TicketNoServidor(chamadasExtras, tela.aparelho.unidade.id),
                ),
                MontagemDoTicket(emissaoDoTicket(tela)),
                ImpressaoDoDocumento(impressaoDoTicket(tela)),
                agora,
                registroDaFila,
            )
        // Name shown to phones. It is the COMPUTERNAME environment variable; when that is absent,
        // it is the OS label, a space and this device's code.
        val nome =
            System.getenv("COMPUTERNAME")
                ?: "${SistemaOperacional.de(sistema).rotulo} ${tela.aparelho.codigo}"
        val eu = WindowsDaRedeLocal(aparelhoId, nome)
        // The LAN server is given this computer's identity, the pairing session, the paired
        // phones, the order handler, the refusal recorder, the clock, a key lookup over the unit's
        // devices and the device seed.
        val servidor =
            ServidorHttpDaRedeLocal(
                ServidorDaRedeLocal(
                    { eu },
                    sessaoDePareamento,
                    celularesPareados,
                    PedidoPelaRedeLocalDoAtendimento(atendimento),
                    recusasDoWindows::registrar,
                    agora,
                    ChaveDoCelularDoAtendimento(AparelhosDaUnidade(banco, tela.aparelho.unidade.id)),
                    SementeDoAparelho(identidade),
                ),
            )
        // A failed start does not abort the method. The message, with the exception text and port
        // 47680, goes to problemaDoServico, while a successful start resets it to null.
        problemaDoServico.value =
            try {
                servidor.iniciar()
                null
            } catch (erro: Exception) {
                "Os celulares não alcançam este computador pela rede local (porta 47680: " +
                    erro.message + "). Os tickets chegam pela internet."
            }
        // The order handler runs on the send scope. Its job is kept so the close handle can cancel
        // it.
        val fila = escopoDoEnvio.launch { AtendendoAFila(atendimento, this@MontagemDoOperador)(this) }
        // One-shot job that publishes the current preferred printer to the database. It is not
        // part of the close handle.
        escopoDoEnvio.launch { impressoraNoBanco.gravar(impressoraPreferida.ler()) }
        val anuncio = AnuncioNaRedeLocal(aparelhoId, tela.aparelho.unidade.id)
        val enderecoNoBanco = EnderecoDoWindowsNoBanco(banco)
        // Keeps this computer's LAN address announced for the unit in the database. The job is
        // kept for cancellation.
        val vigia =
            escopoDoEnvio.launch {
                VigiaDoEnderecoDoOperador(anuncio, enderecoNoBanco, aparelhoId)(this)
            }
        // Closing cancels the order job and the address watcher, then stops the server.
        // problemaDoServico keeps its last value.
        return AutoCloseable {
            fila.cancel()
            vigia.cancel()
            servidor.parar()
        }
    }

    /**
     * Phone printing screen: the default-Windows mark and its setter, the pairing session, the
     * paired phones, this machine's LAN addresses and port 47680, which matches the port named in
     * the start failure message.
     */
    fun impressaoDosCelulares(escopoDaTela: CoroutineScope): ImpressaoDosCelularesViewModel =
        ImpressaoDosCelularesViewModel(
            escopoDaTela,
            windowsPadrao.marcado,
            windowsPadrao::marcar,
            sessaoDePareamento,
            celularesPareados,
            EnderecosDaRedeLocal.deste(),
            47680,
            impressoraNoBanco.publicada,
        )

    /**
     * Recent prints and refusals, with phone names and unit device names, and times shown through
     * the unit time zone.
     */
    fun impressoesRecebidas(escopoDaTela: CoroutineScope, tela: Tela.Operacional): ImpressoesRecebidasViewModel =
        ImpressoesRecebidasViewModel(
            escopoDaTela,
            impressoesDoWindows.recentes(),
            recusasDoWindows.recentes(),
            celularesPareados.celulares,
            AparelhosDaUnidade(banco, tela.aparelho.unidade.id).nomes,
            horario(tela),
        )

    /**
     * New entry. Monthly members and reservations are resolved in the unit time zone, and
     * reservations follow the training flag. escopo goes first for the recording and escopoDaTela
     * last.
     */
    fun novaEntrada(escopoDaTela: CoroutineScope, tela: Tela.Operacional, placa: String?): NovaEntradaViewModel {
        val unidade = tela.aparelho.unidade
        val mensalistas = MensalistasLocais(banco, agora, unidade.fusoHorario)
        val reservas = ReservasLocais(banco, unidade.fusoHorario, agora, { treinamento.ativo.value })
        // A single PatioLocal feeds both the recorder and the yard checks built below.
        val patio = patioLocal(tela)
        return NovaEntradaViewModel(
            escopo,
            RegistroDeEntradaComMemoria(patio, agora, usoDoCatalogo, veiculosVistos),
            unidade.id,
            tela.aparelho.aparelhoId,
            ReconhecimentoDaNovaEntrada(mensalistas, unidade),
            imprimirTicket(tela),
            placa,
            MontagemDoOperadorNovaEntrada2(reservas, unidade),
            MontagemDoOperadorNovaEntrada3(emissaoDoTicket(tela)),
            { pendenciasLocais.abertas(it, unidade.id) },
            conferencias.placaNoPatio(
                unidade.id,
                tela.aparelho.aparelhoId,
                horario(tela),
            ),
            AcessoDaEntrada(
                permissoes.observar(
                    tela.sessao.eu.usuarioId,
                    unidade.id,
                    Permissao.ESTADIA_ENTRADA,
                ),
                tela.sessao.eu.somenteLeitura,
            ),
            escopoDaTela,
        )
    }

    /**
     * Vehicle choices for a new entry. Free spaces come from the live unit map, and the plate
     * lookup goes through the server and the seen-vehicle memory.
     */
    fun escolhasDaEntrada(escopoDaTela: CoroutineScope, tela: Tela.Operacional, entrada: NovaEntradaViewModel): EscolhasDaEntradaViewModel {
        val escolhas =
            EscolhasDaEntradaViewModel(
                escopo = escopoDaTela,
                escopoDaGravacao = escopo,
                vagasLivres = VagasLivresFluxo(mapaDaUnidade(tela)),
                marcas = catalogo.observarMarcas(),
                categorias = catalogo.observarCategorias(),
                modelos = catalogo.observarModelos(),
                uso = usoDoCatalogo.observar(),
                reconhecerVeiculo = ReferenciaPorPlaca(ReconhecimentoDoVeiculo(chamadasExtras, tela.aparelho.unidade.id, veiculosVistos, agora)),
                cadastro = cadastroNoCatalogo,
            )

        // As escolhas acompanham a vaga sugerida e a placa da entrada.
        FluxoDeParesDaVaga(entrada.estado)
            .distinctUntilChanged()
            .onEach(PreferenciaDeVaga(escolhas))
            .launchIn(escopoDaTela)
        // Same pattern for the plate: a repeated value is not passed to `reconhecerPlaca`.
        EscolhasDaEntradaPlacas(entrada.estado)
            .distinctUntilChanged()
            .onEach(ReconhecerPlacaNaEntrada(escolhas))
            .launchIn(escopoDaTela)

        // Returned to the caller. The two collectors above stop when escopoDaTela is cancelled.
        return escolhas
    }

    /**
     * Home screen: operator, yard, map structure, device cash, operation cash and queue. The clock
     * ticks at ATUALIZACAO_DA_ESPERA so waiting times refresh.
     */
    fun inicio(escopoDaTela: CoroutineScope, tela: Tela.Inicio): InicioViewModel =
        InicioViewModel(
            escopo = escopoDaTela,
            unidade = tela.aparelho.unidade,
            operador = inicioLocal.operador(tela.sessao.eu.usuarioId),
            noPatio = patioLocal(tela).estadias(tela.aparelho.unidade.id),
            estrutura = mapaLocal.estrutura(tela.aparelho.unidade.id),
            caixa = caixaLocal.doAparelho(tela.aparelho.aparelhoId),
            operacao = caixaDaOperacao(tela),
            fila = filaLocal.pedidos(tela.aparelho.unidade.id),
            relogio = Relogio.aCada(ATUALIZACAO_DA_ESPERA, agora),
            avisosDoUpload = avisos,
            agora = agora,
        )

    /**
     * Pending order card on the home screen. Accepting requires FILA_ACEITAR, and writes go
     * through filaLocal on escopo.
     */
    fun pendenciaDoInicio(escopoDaTela: CoroutineScope, tela: Tela.Inicio): PendenciaDaHomeViewModel =
        PendenciaDaHomeViewModel(
            escopo = escopoDaTela,
            escopoDaGravacao = escopo,
            pedidos = filaLocal.pedidos(tela.aparelho.unidade.id),
            relogio = Relogio.aCada(ATUALIZACAO_DA_ESPERA, agora),
            podeAceitar =
                permissoes.observar(
                    tela.sessao.eu.usuarioId,
                    tela.aparelho.unidade.id,
                    Permissao.FILA_ACEITAR,
                ),
            somenteLeitura = tela.sessao.eu.somenteLeitura,
            acoes = filaLocal,
            usuarioId = tela.sessao.eu.usuarioId,
            preferencias = preferencias,
            agora = agora,
        )

    /**
     * Queue screen, ticking at ATUALIZACAO_DO_PRAZO. It checks three permissions, receives the
     * supervisor authorization and checks QR codes through conferenciaDoQR.
     */
    fun fila(escopoDaTela: CoroutineScope, tela: Tela.Fila): FilaViewModel =
        FilaViewModel(
            escopo = escopoDaTela,
            escopoDaGravacao = escopo,
            pedidos = filaLocal.pedidos(tela.aparelho.unidade.id),
            rodizio = filaLocal.rodizio(tela.aparelho.unidade.id),
            relogio = Relogio.aCada(ATUALIZACAO_DO_PRAZO, agora),
            permissoes =
                PermissoesDaFila(
                    podeAceitar =
                        permissoes.observar(
                            tela.sessao.eu.usuarioId,
                            tela.aparelho.unidade.id,
                            Permissao.FILA_ACEITAR,
                        ),
                    podeSolicitar =
                        permissoes.observar(
                            tela.sessao.eu.usuarioId,
                            tela.aparelho.unidade.id,
                            Permissao.FILA_SOLICITAR,
                        ),
                    podeEntregarSemPagamento =
                        permissoes.observar(
                            tela.sessao.eu.usuarioId,
                            tela.aparelho.unidade.id,
                            Permissao.ENTREGA_SEM_PAGAMENTO,
                        ),
                    somenteLeitura = tela.sessao.eu.somenteLeitura,
                ),
            acoes = filaLocal,
            autorizacao = autorizacaoDoSupervisor(tela),
            usuarioId = tela.sessao.eu.usuarioId,
            agora = agora,
            conferenciaDoQR = conferenciaDoQR(tela),
        )

    /**
     * Pickup request screen, allowed with FILA_SOLICITAR unless the session is read-only.
     */
    fun pedidoDeRetirada(
        escopoDaTela: CoroutineScope,
        tela: Tela.Operacional,
    ): PedidoDeRetiradaViewModel =
        PedidoDeRetiradaViewModel(
            escopo = escopoDaTela,
            escopoDaGravacao = escopo,
            permissao =
                permissoes.observar(
                    tela.sessao.eu.usuarioId,
                    tela.aparelho.unidade.id,
                    Permissao.FILA_SOLICITAR,
                ),
            somenteLeitura = tela.sessao.eu.somenteLeitura,
            acoes = filaLocal,
            usuarioId = tela.sessao.eu.usuarioId,
            agora = agora,
        )

    /**
     * Lookup screen. Exit prices are computed locally in the unit time zone, while the vehicle
     * history is fetched through the extra calls.
     */
    internal fun consulta(escopoDaTela: CoroutineScope, tela: Tela.Consulta): ConsultaViewModel {
        val unidade = tela.aparelho.unidade
        return ConsultaViewModel(
            escopoDaTela,
            patioLocal(tela).estadias(unidade.id),
            horario(tela),
            ConsultaLocal(banco, unidade.id),
            conferenciaDoQR(tela),
            CalculadoraDaSaida(saidaLocal, unidade.id, unidade.fusoHorario)::calcular,
            HistoricoDoVeiculo(chamadasExtras, unidade.id, horario(tela), agora)::buscar,
            agora,
            ofertaDeVistoria(tela),
            destinoDoQR(tela),
        )
    }

    /**
     * QR checks use the network slug, the unit id and a public key source built on filaLocal.
     */
    private fun conferenciaDoQR(tela: Tela.Operacional) =
        ConferenciaDoQR(tela.sessao.rede.slug, tela.aparelho.unidade.id, ConferenciaDoQRChavePublica(filaLocal))

    /**
     * Resolves scanned QR text to a destination within this unit and device, with times in the
     * unit zone.
     */
    private fun destinoDoQR(tela: Tela.Operacional): suspend (String) -> DestinoDoQR =
        conferencias.destinoDoQR(tela.aparelho.unidade.id, tela.aparelho.aparelhoId, horario(tela))

    private fun outrosRegistros(tela: Tela.Operacional): suspend (String, String) -> List<String> =
        conferencias.outrosRegistros(tela.aparelho.unidade.id, horario(tela))

    /**
     * Map screen. It opens on tela.vagaId when the screen carries one.
     */
    fun mapa(escopoDaTela: CoroutineScope, tela: Tela.Mapa): MapaViewModel =
        MapaViewModel(
            escopo = escopoDaTela,
            estrutura = mapaLocal.estrutura(tela.aparelho.unidade.id),
            noPatio = patioLocal(tela).estadias(tela.aparelho.unidade.id),
            montagem =
                MontagemDoMapa(
                    horario = horario(tela),
                    agora = agora,
                ),
            vagaInicial = tela.vagaId,
        )

    /**
     * Exit screen. It combines pricing in the unit time zone, the exit conditions, optional
     * delivery, the pickup offer, the inspection offer, QR checks and tela.saidaCongelada.
     */
    fun saida(escopoDaTela: CoroutineScope, tela: Tela.Saida): SaidaViewModel {
        val unidade = tela.aparelho.unidade
        val usuario = tela.sessao.eu.usuarioId
        val calculadora = CalculadoraDaSaida(saidaLocal, unidade.id, unidade.fusoHorario)
        val estadias = patioLocal(tela).estadias(unidade.id)
        val horario = horario(tela)
        // The conditions bundle read-only state, the user, the exit and cash open/close
        // permissions, and the operator's cashes on this device.
        val condicoes =
            CondicoesDaSaida(
                tela.sessao.eu.somenteLeitura,
                usuario,
                permissoes.observar(usuario, unidade.id, Permissao.ESTADIA_SAIDA),
                permissoes.observar(usuario, unidade.id, Permissao.CAIXA_ABRIR_FECHAR),
                caixasDoOperador(tela),
            )
        // Saída aberta a partir de um pedido da fila: o pedido é entregue após o pagamento.
        val entrega =
            tela.pedidoParaEntregar?.let { pedido ->
                EntregaAposASaida(pedido) {
                    // After payment, the order is delivered with CODIGO validation by this user at
                    // the current time.
                    filaLocal.entregar(it, ValidacaoDaEntrega.CODIGO, usuario, agora(), null)
                }
            }
        // The pickup offer needs FILA_SOLICITAR and no order being delivered. For example,
        // permitted true with a pedidoParaEntregar present yields false, so an exit that delivers
        // an order does not also request a pickup.
        val retirada =
            RetiradaAposOPagamento(
                permissoes.observar(usuario, unidade.id, Permissao.FILA_SOLICITAR)
                    .map { permitido -> permitido && tela.pedidoParaEntregar == null },
                { filaLocal.solicitar(it, usuario, agora()) },
            )
        return SaidaViewModel(
            escopoDaTela,
            escopo,
            estadias,
            horario,
            condicoes,
            calculadora::calcular,
            saidaLocal,
            unidade.id,
            agora,
            tela.estadiaId,
            entrega,
            retirada,
            ofertaDeVistoria(tela),
            conferenciaDoQR(tela),
            destinoDoQR(tela),
            outrosRegistros(tela),
            tela.saidaCongelada,
        )
    }

    /**
     * Discount screen. Agreements and vouchers come from local data, limits are read per user and
     * unit when the lambda runs, and supervisor authorization is passed alongside.
     */
    fun desconto(escopoDaTela: CoroutineScope, tela: Tela.Saida, saida: SaidaViewModel): DescontoDaSaidaViewModel {
        val unidade = tela.aparelho.unidade.id
        val usuario = tela.sessao.eu.usuarioId
        return DescontoDaSaidaViewModel(
            escopoDaTela,
            escopo,
            saida,
            descontosLocais.convenios(unidade),
            ReferenciaBuscaVoucher(descontosLocais),
            permissoes.observar(usuario, unidade, Permissao.DESCONTO_MANUAL),
            { descontosLocais.limites(usuario, unidade) },
            autorizacaoDoSupervisor(tela),
            unidade,
        )
    }

    /**
     * Server documents for this unit and device, with the device id sent as text.
     */
    private fun documentosDoServidor(tela: Tela.Operacional) =
        DocumentosDoServidor(api, tela.aparelho.unidade.id, tela.aparelho.aparelhoId.toString())

    /**
     * Day report, allowed with RELATORIO_VER. The training flag goes along as a lambda.
     */
    fun relatorioDoDia(escopoDaTela: CoroutineScope, tela: Tela.Operacional): ImpressaoDoServidorViewModel<Unit> =
        ImpressaoDoServidorViewModel.relatorioDoDia(
            escopoDaTela,
            escopo,
            permissoes.observar(tela.sessao.eu.usuarioId, tela.aparelho.unidade.id, Permissao.RELATORIO_VER),
            documentosDoServidor(tela),
            MontagemDoOperadorRelatorioDoDia1(impressaoDoTicket(tela)),
            tela.aparelho.unidade.id,
            { treinamento.ativo.value },
        )

    /**
     * Cash receipt for the current user's own cash.
     */
    fun comprovanteDoCaixa(escopoDaTela: CoroutineScope, tela: Tela.Operacional): ImpressaoDoServidorViewModel<String> =
        ImpressaoDoServidorViewModel.comprovanteDoCaixa(
            escopoDaTela,
            escopo,
            caixasDoOperador(tela).doComprovante(tela.sessao.eu.usuarioId),
            documentosDoServidor(tela),
            ComprovanteDoCaixaImprimir(impressaoDoTicket(tela)),
            tela.aparelho.unidade.id,
            { treinamento.ativo.value },
        )

    /**
     * The closing receipt follows the cash screen's state through a mapping.
     */
    fun comprovanteDoFechamento(
        escopoDaTela: CoroutineScope,
        tela: Tela.Operacional,
        caixa: CaixaViewModel,
    ): ImpressaoDoServidorViewModel<String> =
        ImpressaoDoServidorViewModel.comprovanteDoFechamento(
            escopoDaTela,
            escopo,
            ComprovanteDoFechamentoMapeado(caixa.estado),
            documentosDoServidor(tela),
            ComprovanteDoFechamentoImprimir(impressaoDoTicket(tela)),
            tela.aparelho.unidade.id,
            { treinamento.ativo.value },
        )

    /**
     * The movement receipt follows the movement screen's state through a mapping.
     */
    fun comprovanteDoMovimento(
        escopoDaTela: CoroutineScope,
        tela: Tela.Operacional,
        movimento: MovimentoDoCaixaViewModel,
    ): ImpressaoDoServidorViewModel<String> =
        ImpressaoDoServidorViewModel.comprovanteDoMovimento(
            escopoDaTela,
            escopo,
            ComprovanteDoMovimentoMapeado(movimento.estado),
            documentosDoServidor(tela),
            ComprovanteDoMovimentoImprimir(impressaoDoTicket(tela)),
            tela.aparelho.unidade.id,
            { treinamento.ativo.value },
        )

    /**
     * The operator's cashes on this device and unit, following the training flag as a flow.
     */
    private fun caixasDoOperador(tela: Tela.Operacional): CaixasDoOperador =
        caixaLocal.doOperador(
            tela.aparelho.aparelhoId,
            tela.sessao.eu.usuarioId,
            tela.aparelho.unidade.id,
            treinamento.ativo,
        )

    /**
     * The cash used for operations. Arguments go unit, device, user, unlike doOperador, which
     * takes device first.
     */
    private fun caixaDaOperacao(tela: Tela.Operacional): Flow<CaixaDaOperacao> =
        caixaLocal.daOperacao(
            tela.aparelho.unidade.id,
            tela.aparelho.aparelhoId,
            tela.sessao.eu.usuarioId,
            treinamento.ativo,
        )

    /**
     * Cash screen. It gets the unit cash on the server, the offline check and the training flag as
     * a lambda.
     */
    fun caixa(escopoDaTela: CoroutineScope, tela: Tela.Caixa): CaixaViewModel =
        CaixaViewModel(
            escopoDaTela,
            escopo,
            caixasDoOperador(tela),
            permissoes.observar(tela.sessao.eu.usuarioId, tela.aparelho.unidade.id, Permissao.CAIXA_ABRIR_FECHAR),
            tela.sessao.eu.somenteLeitura,
            caixaLocal,
            avisos,
            CaixaDaUnidadeNoServidor(api, tela.aparelho.unidade.id, tela.aparelho.aparelhoId.toString()),
            tela.aparelho.unidade.id,
            tela.aparelho.aparelhoId,
            tela.sessao.eu.usuarioId,
            horario(tela),
            offline,
            { treinamento.ativo.value },
        )

    /**
     * Cash movements require CAIXA_SANGRIA and are listed per operation cash through
     * movimentosLocais.doCaixa.
     */
    fun movimentoDoCaixa(escopoDaTela: CoroutineScope, tela: Tela.Caixa): MovimentoDoCaixaViewModel =
        MovimentoDoCaixaViewModel(
            escopoDaTela,
            escopo,
            caixaDaOperacao(tela),
            movimentosLocais::doCaixa,
            permissoes.observar(tela.sessao.eu.usuarioId, tela.aparelho.unidade.id, Permissao.CAIXA_SANGRIA),
            tela.sessao.eu.somenteLeitura,
            movimentosLocais,
            horario(tela),
        )

    /**
     * Refunds a stay's payments. It requires PAGAMENTO_ESTORNAR and uses the operation cash.
     */
    fun estorno(escopoDaTela: CoroutineScope, tela: Tela.Operacional, estadiaId: String): EstornoViewModel =
        EstornoViewModel(
            escopoDaTela,
            escopo,
            estornoLocal.pagamentosDaEstadia(estadiaId),
            caixaDaOperacao(tela),
            permissoes.observar(tela.sessao.eu.usuarioId, tela.aparelho.unidade.id, Permissao.PAGAMENTO_ESTORNAR),
            tela.sessao.eu.somenteLeitura,
            estornoLocal,
            horario(tela),
        )

    /**
     * Payment method edit checks two permissions: manual payment write-off and cash open/close.
     */
    fun edicaoDaFormaDePagamento(
        escopoDaTela: CoroutineScope,
        tela: Tela.Operacional,
        estadiaId: String,
    ): EdicaoDaFormaDePagamentoViewModel =
        EdicaoDaFormaDePagamentoViewModel(
            escopoDaTela,
            escopo,
            edicaoDaFormaDePagamentoLocal.pagamentosDaEstadia(estadiaId),
            PermissoesDaEdicaoDoMeio(
                permissoes.observar(
                    tela.sessao.eu.usuarioId,
                    tela.aparelho.unidade.id,
                    Permissao.PAGAMENTO_BAIXA_MANUAL,
                ),
                permissoes.observar(
                    tela.sessao.eu.usuarioId,
                    tela.aparelho.unidade.id,
                    Permissao.CAIXA_ABRIR_FECHAR,
                ),
            ),
            tela.sessao.eu.somenteLeitura,
            edicaoDaFormaDePagamentoLocal,
            horario(tela),
        )

    /**
     * Training toggle. It receives a lookup for any Permissao for this user and unit, plus the
     * device cash and the unit's cash mode.
     */
    fun treinamento(escopoDaTela: CoroutineScope, tela: Tela.Operacional): ModoTreinamentoViewModel =
        ModoTreinamentoViewModel(
            escopoDaTela,
            treinamento,
            { permissoes.observar(tela.sessao.eu.usuarioId, tela.aparelho.unidade.id, it) },
            caixaLocal.doAparelho(tela.aparelho.aparelhoId),
            caixaLocal.modoDaUnidade(tela.aparelho.unidade.id),
        )

    /**
     * Inspection screen. It requires VISTORIA_REGISTRAR and gets the offline state from the
     * connection, the shared queue and the unit's script.
     */
    internal fun vistoria(escopoDaTela: CoroutineScope, tela: Tela.Operacional, estadia: EstadiaDaVistoria): VistoriaViewModel =
        VistoriaViewModel(
            escopoDaTela,
            permissaoDaVistoria(tela),
            VistoriaOfflineFlow(conexao.estado),
            filaDeVistorias,
            estadia,
            roteiroLocal.roteiro(estadia.unidadeId),
            agora = agora,
        )

    /**
     * Inspection offer for this unit and device, aware of the keys already queued.
     */
    private fun ofertaDeVistoria(tela: Tela.Operacional) =
        OfertaDeVistoria(
            tela.aparelho.unidade.id,
            tela.aparelho.aparelhoId.toString(),
            permissaoDaVistoria(tela),
            filaDeVistorias.chaves,
        )

    fun vistoriasOferecidas(tela: Tela.Operacional): Flow<VistoriasOferecidas?> =
        OfertaDeVistoria.quandoPermitida(ofertaDeVistoria(tela))

    private fun permissaoDaVistoria(tela: Tela.Operacional): Flow<Boolean> =
        permissoes.observar(tela.sessao.eu.usuarioId, tela.aparelho.unidade.id, Permissao.VISTORIA_REGISTRAR)

    /**
     * Cancel, reopen and exit permissions gate changes to a stay. motivoInicial defaults to an
     * empty reason.
     */
    fun mudanca(
        escopoDaTela: CoroutineScope,
        tela: Tela.Operacional,
        estadiaId: String,
        motivoInicial: String = "",
    ): MudancaDaEstadiaViewModel =
        MudancaDaEstadiaViewModel(
            escopoDaTela,
            escopo,
            mudancaLocal.estadia(estadiaId),
            estornoLocal.pagamentosDaEstadia(estadiaId),
            PermissoesDaMudanca(
                permissoes.observar(tela.sessao.eu.usuarioId, tela.aparelho.unidade.id, Permissao.ESTADIA_CANCELAR),
                permissoes.observar(tela.sessao.eu.usuarioId, tela.aparelho.unidade.id, Permissao.ESTADIA_REABRIR),
                permissoes.observar(tela.sessao.eu.usuarioId, tela.aparelho.unidade.id, Permissao.ESTADIA_SAIDA),
                tela.sessao.eu.somenteLeitura,
            ),
            mudancaLocal,
            horario(tela),
            agora,
            motivoInicial,
        )

    /**
     * Entry editing returns an edit model paired with choices. No free spaces are offered, and the
     * edit fills the choices through preencher.
     */
    fun edicaoDaEntrada(
        escopoDaTela: CoroutineScope,
        tela: Tela.Operacional,
        estadiaId: String,
    ): Pair<EdicaoDaEntradaViewModel, EscolhasDaEntradaViewModel> {
        val escolhas =
            EscolhasDaEntradaViewModel(
                escopo = escopoDaTela,
                escopoDaGravacao = escopo,
                vagasLivres = flowOf(emptyList()),
                marcas = catalogo.observarMarcas(),
                categorias = catalogo.observarCategorias(),
                modelos = catalogo.observarModelos(),
                uso = usoDoCatalogo.observar(),
                cadastro = cadastroNoCatalogo,
            )
        val edicao =
            EdicaoDaEntradaViewModel(
                escopoDaTela,
                escopo,
                edicaoDaEntradaLocal.estadia(estadiaId),
                permissoes.observar(tela.sessao.eu.usuarioId, tela.aparelho.unidade.id, Permissao.ESTADIA_ENTRADA),
                tela.sessao.eu.somenteLeitura,
                edicaoDaEntradaLocal,
                agora,
                escolhas::preencher,
            )
        return edicao to escolhas
    }

    /**
     * Exit history starting on today's date in the unit time zone.
     */
    fun historicoDeSaidas(escopoDaTela: CoroutineScope, tela: Tela.HistoricoDeSaidas): HistoricoDeSaidasViewModel {
        val unidade = tela.aparelho.unidade
        return HistoricoDeSaidasViewModel(
            escopoDaTela,
            DiaDoHistorico.de(agora(), unidade.fusoHorario),
            HistoricoDeSaidas(chamadasExtras, unidade.id, unidade.fusoHorario, horario(tela))::buscar,
        )
    }

    /**
     * Plate correction requires ESTADIA_CORRIGIR_PLACA.
     */
    internal fun correcaoDePlaca(escopoDaTela: CoroutineScope, tela: Tela.Operacional, estadiaId: String): CorrecaoDePlacaViewModel =
        CorrecaoDePlacaViewModel(
            escopoDaTela,
            escopo,
            mudancaLocal.estadia(estadiaId),
            permissoes.observar(tela.sessao.eu.usuarioId, tela.aparelho.unidade.id, Permissao.ESTADIA_CORRIGIR_PLACA),
            tela.sessao.eu.somenteLeitura,
            correcaoLocal,
            horario(tela),
            agora,
        )

    /**
     * Duplicate entry groups, with each entry time converted for display in the unit time zone.
     * horario(tela) is rebuilt for every entry.
     */
    fun entradasDuplicadas(tela: Tela.Operacional): Flow<List<EntradaDuplicada>> =
        entradasDuplicadas.observar(tela.aparelho.unidade.id)
            .map { grupos -> grupos.map { g -> g.copy(estadias = g.estadias.map { it.copy(entradaEm = horario(tela).daEntrada(it.entradaEm)) }) } }

    /**
     * Release without a ticket. It requires ESTADIA_LIBERAR_SEM_TICKET and FILA_ACEITAR, uses the
     * inspection store and queue, and delivers the order through EntregaDoPedido.
     */
    fun liberacaoSemTicket(
        escopoDaTela: CoroutineScope,
        tela: Tela.Operacional,
        pedido: PedidoNaTela,
    ): LiberacaoSemTicketViewModel =
        LiberacaoSemTicketViewModel(
            escopoDaTela,
            escopo,
            PedidoSemTicket(
                pedido.item.pedidoId,
                pedido.item.estadiaId,
                pedido.item.placa,
                tela.aparelho.unidade.id,
            ),
            permissoes.observar(
                tela.sessao.eu.usuarioId,
                tela.aparelho.unidade.id,
                Permissao.ESTADIA_LIBERAR_SEM_TICKET,
            ),
            permissoes.observar(tela.sessao.eu.usuarioId, tela.aparelho.unidade.id, Permissao.FILA_ACEITAR),
            tela.sessao.eu.somenteLeitura,
            armazem,
            liberacaoLocal,
            filaDeVistorias,
            tela.aparelho.aparelhoId.toString(),
            EntregaDoPedido(filaLocal, tela.sessao.eu.usuarioId, agora),
            agora,
        )

    /**
     * Space change, gated by ESTADIA_ENTRADA and fed by the live free-space list.
     */
    fun trocaDeVaga(escopoDaTela: CoroutineScope, tela: Tela.Operacional, estadiaId: String): TrocaDeVagaViewModel =
        TrocaDeVagaViewModel(
            escopoDaTela,
            escopo,
            trocaDeVagaLocal.estadia(estadiaId),
            vagasLivres(tela),
            permissoes.observar(tela.sessao.eu.usuarioId, tela.aparelho.unidade.id, Permissao.ESTADIA_ENTRADA),
            tela.sessao.eu.somenteLeitura,
            trocaDeVagaLocal,
            agora,
        )

    /**
     * Catalog, records and writes for a stay's services all come from one ServicosLocais for the
     * unit.
     */
    fun servicoDaEstadia(escopoDaTela: CoroutineScope, tela: Tela.Operacional, estadiaId: String): ServicoDaEstadiaViewModel {
        val servicos = ServicosLocais(banco, tela.aparelho.unidade.id)
        return ServicoDaEstadiaViewModel(
            escopoDaTela,
            escopo,
            estadiaId,
            servicos.catalogo(),
            servicos.daEstadia(estadiaId),
            permissoes.observar(tela.sessao.eu.usuarioId, tela.aparelho.unidade.id, Permissao.SERVICO_REGISTRAR),
            tela.sessao.eu.somenteLeitura,
            servicos,
            agora,
        )
    }

    /**
     * Connects the database to the sync connector. navegacao calls it through conectarSync, and
     * Atualizacao calls it after a disconnect.
     */
    internal suspend fun conectarSync() {
        banco.connect(conector)
    }

    /**
     * Free spaces taken from the live unit map.
     */
    private fun vagasLivres(tela: Tela.Operacional): Flow<List<VagaLivre>> =
        mapaDaUnidade(tela).map { it.vagasLivres }

    /**
     * Unit map built from the structure, this assembly and the screen.
     */
    private fun mapaDaUnidade(tela: Tela.Operacional): Flow<MapaDaUnidade> =
        MapaDaUnidadeFluxo(mapaLocal.estrutura(tela.aparelho.unidade.id), this, tela)

    /**
     * A new supervisor authorization on each call, scoped to the network tenant and using only the
     * supervisor login and client.
     */
    private fun autorizacaoDoSupervisor(tela: Tela.Operacional): AutorizacaoOnline =
        AutorizacaoOnline(autenticacaoDoSupervisor, apiDoSupervisor, tela.sessao.rede.tenantId)

    /**
     * Unit time-zone helper sharing the app clock, built anew on each call.
     */
    internal fun horario(tela: Tela.Operacional) = HorarioDaUnidade(tela.aparelho.unidade.fusoHorario, agora)

    // A rede da sessão aberta na tela atual; null sem tela operacional.
    internal fun redeDaSessao(): String? = navegacao.tela.value.let { it as? Tela.Operacional }?.sessao?.rede?.slug
}
