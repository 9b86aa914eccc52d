# Troca a pasta do Normetra instalada pela da versão nova.
#
# Disparado pelo próprio Normetra (TrocaDaPasta), num processo solto, logo antes de ele fechar:
#   -Processo   o processo do Normetra que pediu a troca; a troca espera ele fechar
#   -Nova       a pasta "app" da versão nova, já extraída e conferida
#   -Instalada  a pasta "app" em uso (com lib\normetra.jar e runtime\)
#   -Registro   o arquivo onde este script conta o que fez
#   -Resultado  o arquivo onde este script deixa o código com que terminou
#
# Códigos: 0 trocou e a versão nova abriu; 1 a troca da pasta falhou (a instalada volta);
# 2 o Normetra não fechou a tempo; 3 a versão nova não abriu a tempo (a instalada volta).
# A versão nova confirma que abriu escrevendo "abriu.txt" ao lado do resultado.
param(
    [Parameter(Mandatory = $true)][int]$Processo,
    [Parameter(Mandatory = $true)][string]$Nova,
    [Parameter(Mandatory = $true)][string]$Instalada,
    [Parameter(Mandatory = $true)][string]$Registro,
    [Parameter(Mandatory = $true)][string]$Resultado
)

$ErrorActionPreference = 'Stop'

$EsperaPeloFechamento = 60
$EsperaPelaAbertura = 120
$Anterior = "$Instalada.anterior"
$Abriu = Join-Path (Split-Path -Parent $Resultado) 'abriu.txt'

function Registrar([string]$texto) {
    $linha = '{0:yyyy-MM-dd HH:mm:ss} {1}' -f (Get-Date), $texto
    Add-Content -LiteralPath $Registro -Value $linha -Encoding UTF8
}

function Terminar([int]$codigo) {
    Set-Content -LiteralPath $Resultado -Value $codigo -Encoding ASCII
    Registrar "Fim da troca, código $codigo."
    exit $codigo
}

function Abrir([string]$app) {
    $java = Join-Path $app 'runtime\bin\javaw.exe'
    $classes = Join-Path $app 'lib\*'
    return Start-Process -FilePath $java -ArgumentList @('-cp', "`"$classes`"", 'com.normetra.windows.MainKt') -WorkingDirectory $app -PassThru
}

function Restaurar() {
    if (Test-Path -LiteralPath $Anterior) {
        if (Test-Path -LiteralPath $Instalada) { Remove-Item -LiteralPath $Instalada -Recurse -Force }
        Rename-Item -LiteralPath $Anterior -NewName (Split-Path -Leaf $Instalada)
        Registrar "A pasta anterior voltou para $Instalada."
    }
}

Registrar "Troca de $Instalada por $Nova, esperando o processo $Processo fechar."

$aberto = Get-Process -Id $Processo -ErrorAction SilentlyContinue
if ($aberto) {
    try {
        Wait-Process -Id $Processo -Timeout $EsperaPeloFechamento -ErrorAction Stop
    } catch {
        if (Get-Process -Id $Processo -ErrorAction SilentlyContinue) {
            Registrar "O processo $Processo não fechou em $EsperaPeloFechamento s."
            Terminar 2
        }
    }
}

try {
    if (Test-Path -LiteralPath $Anterior) { Remove-Item -LiteralPath $Anterior -Recurse -Force }
    Rename-Item -LiteralPath $Instalada -NewName (Split-Path -Leaf $Anterior)
    Copy-Item -LiteralPath $Nova -Destination $Instalada -Recurse -Force
    Registrar "A pasta da versão nova está em $Instalada."
} catch {
    Registrar "A troca da pasta falhou: $($_.Exception.Message)"
    try { Restaurar } catch { Registrar "Não foi possível restaurar: $($_.Exception.Message)" }
    Terminar 1
}

if (Test-Path -LiteralPath $Abriu) { Remove-Item -LiteralPath $Abriu -Force }
$novo = Abrir $Instalada
Registrar "Versão nova aberta (processo $($novo.Id)); esperando que ela confirme."

$limite = (Get-Date).AddSeconds($EsperaPelaAbertura)
while ((Get-Date) -lt $limite) {
    if (Test-Path -LiteralPath $Abriu) {
        Remove-Item -LiteralPath $Anterior -Recurse -Force -ErrorAction SilentlyContinue
        Registrar 'A versão nova confirmou que abriu.'
        Terminar 0
    }
    Start-Sleep -Seconds 2
}

Registrar "A versão nova não confirmou em $EsperaPelaAbertura s; voltando à anterior."
Stop-Process -Id $novo.Id -Force -ErrorAction SilentlyContinue
Wait-Process -Id $novo.Id -Timeout 30 -ErrorAction SilentlyContinue
try {
    Restaurar
    Abrir $Instalada | Out-Null
} catch {
    Registrar "Não foi possível voltar à anterior: $($_.Exception.Message)"
}
Terminar 3
