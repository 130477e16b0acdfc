package com.alsalia.motorista;

public final class R {
    private R() {}
    public static final class color {
        public static int black = 2131034145;
        public static int colorAccent = 2131034160;
        public static int colorBlack = 2131034161;
        public static int colorGray = 2131034162;
        public static int colorGreen = 2131034163;
        public static int colorOrange = 2131034164;
        public static int colorPrimary = 2131034165;
        public static int colorPrimaryDark = 2131034166;
        public static int colorRed = 2131034167;
        public static int colorWhite = 2131034168;
        public static int colorYellow = 2131034169;
        public static int purple_200 = 2131034882;
        public static int purple_500 = 2131034883;
        public static int purple_700 = 2131034884;
        public static int teal_200 = 2131034897;
        public static int teal_700 = 2131034898;
        public static int white = 2131034901;
        private color() {}
    }
    public static final class drawable {
        public static int ic_carro = 2131165328;
        public static int ic_moto = 2131165339;
        public static int ic_van = 2131165345;
        private drawable() {}
    }
    /** IDs dos elementos visuais (botões, campos, textos) — usados pelo findViewById */
    public static final class id {
        public static int btn10 = 2131230818;
        public static int btn20 = 2131230819;
        public static int btn50 = 2131230820;
        public static int btnAceitar = 2131230821;
        public static int btnCadastrar = 2131230822;
        public static int btnCadastro = 2131230823;
        public static int btnChat = 2131230824;
        public static int btnEditar = 2131230825;
        public static int btnEmergencia = 2131230826;
        public static int btnEnviar = 2131230827;
        public static int btnFinalizar = 2131230828;
        public static int btnGanhos = 2131230829;
        public static int btnGerarPix = 2131230830;
        public static int btnHoje = 2131230831;
        public static int btnIniciar = 2131230832;
        public static int btnLogin = 2131230833;
        public static int btnMaps = 2131230834;
        public static int btnMes = 2131230835;
        public static int btnPerfil = 2131230836;
        public static int btnRecarga = 2131230837;
        public static int btnRecusar = 2131230838;
        public static int btnSemana = 2131230839;
        public static int btnVerificar = 2131230840;
        public static int btnVoltar = 2131230841;
        public static int btnWaze = 2131230842;
        public static int chkLembrar = 2131230863;
        public static int chronometer = 2131230864;
        public static int edtConfirmarSenha = 2131230924;
        public static int edtMensagem = 2131230925;
        public static int edtNome = 2131230926;
        public static int edtPlaca = 2131230927;
        public static int edtSenha = 2131230928;
        public static int edtTelefone = 2131230929;
        public static int edtValor = 2131230930;
        public static int imgQrCode = 2131230979;
        public static int layoutQrCode = 2131230992;
        public static int mapView = 2131231002;
        public static int progressVerificar = 2131231115;
        public static int rbCarro = 2131231120;
        public static int rbMoto = 2131231121;
        public static int rbOutro = 2131231122;
        public static int recyclerChat = 2131231124;
        public static int recyclerGanhos = 2131231125;
        public static int rgTipoVeiculo = 2131231128;
        public static int switchOnline = 2131231196;
        public static int txtAnoVeiculo = 2131231246;
        public static int txtAvaliacao = 2131231247;
        public static int txtCarteira = 2131231248;
        public static int txtCorVeiculo = 2131231249;
        public static int txtData = 2131231250;
        public static int txtDataHoje = 2131231251;
        public static int txtDestino = 2131231252;
        public static int txtDistancia = 2131231253;
        public static int txtEmail = 2131231254;
        public static int txtEnderecoPassageiro = 2131231255;
        public static int txtGanhos = 2131231256;
        public static int txtGanhosTotal = 2131231257;
        public static int txtHora = 2131231258;
        public static int txtInicial = 2131231259;
        public static int txtMedia = 2131231260;
        public static int txtMensagem = 2131231261;
        public static int txtNome = 2131231262;
        public static int txtNumeroPassageiro = 2131231263;
        public static int txtOrigem = 2131231264;
        public static int txtPassageiro = 2131231265;
        public static int txtPlaca = 2131231266;
        public static int txtQtdCorridas = 2131231267;
        public static int txtSaldoAtual = 2131231268;
        public static int txtStatus = 2131231269;
        public static int txtStatusChat = 2131231270;
        public static int txtStatusPix = 2131231271;
        public static int txtTelefone = 2131231272;
        public static int txtTipoVeiculo = 2131231273;
        public static int txtTituloChat = 2131231274;
        public static int txtTotalCorridas = 2131231275;
        public static int txtTotalDia = 2131231276;
        public static int txtValor = 2131231277;
        public static int txtValorPix = 2131231278;
        private id() {}
    }
    /** Layouts XML de cada tela */
    public static final class layout {
        public static int activity_andamento = 2131427356;
        public static int activity_cadastro = 2131427357;
        public static int activity_chat = 2131427358;
        public static int activity_corrida = 2131427359;
        public static int activity_ganhos = 2131427360;
        public static int activity_main = 2131427361;
        public static int activity_main_sw600dp = 2131427362;
        public static int activity_painel = 2131427363;
        public static int activity_perfil = 2131427364;
        public static int activity_recarga = 2131427365;
        public static int item_ganho = 2131427385;
        public static int item_mensagem_enviada = 2131427386;  // balão da mensagem enviada
        public static int item_mensagem_recebida = 2131427387; // balão da mensagem recebida
        private layout() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
        private mipmap() {}
    }
    /** Recursos de texto (strings.xml) */
    public static final class string {
        public static int api_base = 2131755038;
        public static int app_name = 2131755039;
        public static int emergencia = 2131755075;
        public static int websocket_url = 2131755237;
        public static int whatsapp = 2131755238;
        private string() {}
    }
    public static final class style {
        public static int Theme_AlsaLia = 2131821172;
        private style() {}
    }
    public static final class xml {
        public static int file_paths = 2131951616;
        private xml() {}
    }
}
