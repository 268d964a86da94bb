/*
 * Simulates the remote taxi service by answering requests with fixed XML instead of calling the
 * server. It overrides the one request method of TaxifoneServiceRequest. While isEnabled is false,
 * a call returns the parent's real response. Otherwise the service method name selects a canned
 * reply, and names without one still go to the parent. Three static counters, shared by all
 * instances, script multi-step flows: placing a ride alternates between a confirmation question
 * and an accepted order, and repeated status polls walk a ride from open through dispatched and
 * started to rating. Each response, canned or real, is logged before it is returned.
 */
package br.com.renrabex.taxifonecliente.remote.service;

import android.content.Context;
import android.util.Log;

import br.com.renrabex.taxifonecliente.remote.util.LogUtil;

import java.util.Map;

/**
 * Subclass that keeps the parent's constructor and request machinery and only changes how a single
 * request is answered.
 */
public class FakeTaxifoneServiceRequest extends TaxifoneServiceRequest {
	/**
	 * Chooses between real and canned answers. When false, tryToRequestUrlUpToMaxAttempts hands
	 * back the parent's response and none of the counters below change.
	 */
	private boolean isEnabled = false;

	/**
	 * Counts config requests in an unbroken run; any other method sets it back to zero before
	 * branching. Being static, the counts outlive any one instance, so creating a new request
	 * object does not restart a scripted flow.
	 */
	private static int configConsecutiveCalls = 0;
	/**
	 * Two-step state for the call method. At 0 the next call gets the sharing question; at 1 it
	 * gets the accepted order. Only the call branch changes it, so other requests in between do
	 * not restart the pair.
	 */
	private static int callConsecutiveCalls = 0;
	/**
	 * Index into the scripted ride progression that callStatus returns. Any method other than
	 * callStatus and radar sets it to zero, so a new polling sequence starts again from an open
	 * ride.
	 */
	private static int callStatusConsecutiveCalls = 0;
		
	/**
	 * Passes every argument to the parent unchanged; the fake adds no setup of its own.
	 */
	public FakeTaxifoneServiceRequest(String company, int time, Context context, String version_code) {
		super(company, time, context, version_code);
	}

	/**
	 * Answers one service request. The counters are reset first, using only the method name, and
	 * then the name is matched against the canned branches in order. A name with no branch goes to
	 * the parent's real request. The result can be null when the login branch gets an action it
	 * does not handle.
	 */
	@Override
	protected String tryToRequestUrlUpToMaxAttempts(String serviceBaseUrl,
			String serviceMethod, Map<String, Object> params) {
		// Early exit makes the disabled path behave like the parent apart from the log line, and
		// it skips the counter resets below.
		if (!this.isEnabled) {
			String response = super.tryToRequestUrlUpToMaxAttempts(serviceBaseUrl, serviceMethod, params);

			Log.d(LogUtil.getTag(getClass()),  "resposta: " + response);

			return response;
		}

		// Stays null if a branch matches but assigns nothing, and that null is then logged and
		// returned.
		String response = null;
		
		// Radar is exempt from this reset even though it has no canned branch: it reaches the
		// parent, yet the ride script keeps advancing between radar updates. Example: callStatus,
		// radar, callStatus reads indexes 0 then 1, while callStatus, history, callStatus reads 0
		// then 0.
		if(!serviceMethod.equals("callStatus")
		&& !serviceMethod.equals("radar")){
			callStatusConsecutiveCalls = 0;
		}
		
		// Runs before the branch, so the config branch only ever builds on a count from an
		// unbroken run of config requests.
		if (!serviceMethod.equals("config")) {
			configConsecutiveCalls = 0;
		}
		
		if(serviceMethod.equals("config")){
			// Each canned branch logs the method with its query string, so the request that would
			// have been sent shows in the log even though no network call happens.
			Log.d(LogUtil.getTag(getClass()),  "requisição fake: " + serviceMethod + "?" + toQueryString(params));
			
			// Incremented after the reset above, so two config requests in a row leave it at 2 and
			// any other request drops it back to 0.
			configConsecutiveCalls++;
			// One fixed document with login options, payment types, map and geocoding settings,
			// fare values, favourite addresses, partners, discount texts and ride cost rules. It
			// also reports an order in progress and three scheduled orders, unlike the
			// currentStatus branch, which reports none.
			response = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?><response><status>1</status><particular>1</particular><empresa>1</empresa><show_login_company>1</show_login_company><accessibility>0</accessibility><cpf>0</cpf><agenda>1</agenda><centro_custo>1|1,2</centro_custo><rating>1</rating><cancelar>0</cancelar><quarto>0</quarto><maxbagagens>0</maxbagagens><maxpassageiros>0</maxpassageiros>" + // parametros gerais
					"<forma_pgto>Dinheiro|Paypal</forma_pgto><forma_pgto_empresa>Dinheiro|Voucher|Cartao|e-Ticket|Outros</forma_pgto_empresa><bandeiras_ccred>Visa|Mastercard|Amex</bandeiras_ccred><msg_chat_list>Ok|Mensagem longa do disponível para enviar para o motorista|Digitar mensagem</msg_chat_list><image_splash></image_splash><TemPedidoEmAndamento>1</TemPedidoEmAndamento><QtdePedidosAgendados>3</QtdePedidosAgendados><Msg_client></Msg_client>" +
					"<map_type>native</map_type><geocode_key_here>HERE_API_KEY</geocode_key_here><geocode_key_try_again>GOOGLE_API_KEY</geocode_key_try_again><arcondicionado>false</arcondicionado><calcula_valor_corrida>1</calcula_valor_corrida><zoom_default>17</zoom_default><url_menu>https://www.android.com/</url_menu><forcar_informar_cartao>0</forcar_informar_cartao><taxi_especial>Moto-Táxi</taxi_especial><taxi_especial_msg>confima o táxi especial</taxi_especial_msg><paypal_user>PAYPAL_API_USER</paypal_user><paypal_pwd>PAYPAL_API_PASSWORD</paypal_pwd><paypal_signature>PAYPAL_API_SIGNATURE</paypal_signature><paypal_show_banner>0</paypal_show_banner><favoritos>[{\"nome\": \"Exemplo (pré-carregado)\", \"logradouro\": \"Rua Exemplo\", \"numero\": \"100\", \"bairro\": \"Barra Funda\", \"cidade\": \"São Paulo\", \"estado\": \"SP\", \"cep\": \"00000-000\", \"latitude\": -23.529895, \"longitude\": -46.663829}]</favoritos><foursquare_client_id>FOURSQUARE_CLIENT_ID</foursquare_client_id><foursquare_client_secret>FOURSQUARE_CLIENT_SECRET</foursquare_client_secret><call_status_port>8759</call_status_port><login_tab>login</login_tab><fcbk>1</fcbk><parceiros>[{\"nome\": \"Teste 1\", \"telefone\": \"14-5555-6666\", \"cidade\": \"Marília\", \"estado\": \"SP\"},{\"nome\": \"Teste 2\", \"telefone\": \"14-6666-5555\", \"cidade\": \"Bauru\", \"estado\": \"SP\"},{\"nome\": \"Teste 3\", \"telefone\": \"??-5555-6666\", \"cidade\": \"Belo Horizonte\", \"estado\": \"MG\"}]</parceiros><desconto>Desconto Especial</desconto><desconto_default>0</desconto_default><desconto_msg>Confirma o desconto especial?</desconto_msg><desconto_valor>5%</desconto_valor><car_type>A|B</car_type><driver_language>|Inglês|Espanhol</driver_language><radar_ip>203.0.113.10</radar_ip><radar_port>8887</radar_port><radar_timer></radar_timer><promo_code></promo_code><allow_change_address>0</allow_change_address><address_autocomplete>1</address_autocomplete><ask_gender>1</ask_gender><moto_taxi>1</moto_taxi><tarifa_cidade>São Paulo</tarifa_cidade><tarifa_estado>SP</tarifa_estado><tarifa_bandeirada>4.0</tarifa_bandeirada><tarifa_km_b1>2.30</tarifa_km_b1><tarifa_km_b2>3.43</tarifa_km_b2><tarifa_moto_bandeirada>1.0</tarifa_moto_bandeirada><tarifa_moto_km_b1>1.5</tarifa_moto_km_b1><tarifa_moto_km_b2>2.0</tarifa_moto_km_b2><tarifa_fator>1.1</tarifa_fator><tarifa_msg>abc</tarifa_msg><tarifa_bandeira1_inicio>7:00</tarifa_bandeira1_inicio><tarifa_bandeira2_inicio>19:00</tarifa_bandeira2_inicio><tarifa_bandeira1_inicio_sabado></tarifa_bandeira1_inicio_sabado><tarifa_bandeira1_fim_sabado></tarifa_bandeira1_fim_sabado><share_app>Taxifone\nhttps://play.google.com/store/apps/details?id=br.com.renrabex.taxifonecliente</share_app><link_app>Taxifone\nhttps://taxi.example/beneficios</link_app><fixed_price>0</fixed_price><ride_cost>fixed_with_discount</ride_cost><ride_cost_descr_particular>Desc. Particular</ride_cost_descr_particular><ride_cost_descr_company>Desc. Empresa</ride_cost_descr_company><ride_cost_min>6.0</ride_cost_min><ride_cost_min_w_disc>8.0</ride_cost_min_w_disc><straight_line_factor>1.8</straight_line_factor><level_1_name>Nível A</level_1_name><level_2_name>Nível B</level_2_name><level_3_name>Nível C</level_3_name><level_4_name>Nível D</level_4_name><level_5_name>Nível E</level_5_name><points_name>Estações</points_name><points>[{ \"name\": \"Ponto 1\", \"lat\": -23.529919, \"lng\": -46.663746 },{ \"name\": \"Ponto 2\", \"lat\": -23.527145, \"lng\": -46.667243 }]</points><points_img>http://fornecedor.example/img/point_0059.png</points_img><ccard_ride_code>cpf</ccard_ride_code><error></error></response>";
		}else if(serviceMethod.equals("checkAuth")){
			Log.d(LogUtil.getTag(getClass()),  "requisição fake: " + serviceMethod + "?" + toQueryString(params));
			
			// Reports the account as authenticated with a password already set.
			response = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?><response><status>1</status><password_status>1</password_status><email>cliente@mail.example</email></response>";
		}else if(serviceMethod.equals("setPassword")){
			Log.d(LogUtil.getTag(getClass()),  "requisição fake: " + serviceMethod + "?" + toQueryString(params));
			
			// Always reports success with an empty error, whatever password the params carry.
			response = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?><response><status>1</status><error></error></response>";
		}else if(serviceMethod.equals("login")){
			Log.d(LogUtil.getTag(getClass()),  "requisição fake: " + serviceMethod + "?" + toQueryString(params));
			
			// The action parameter is required: if the key is missing, get returns null and the
			// equals call throws. The two checks are separate ifs, so an action other than login
			// or registry leaves response null.
			if (params.get("action").equals("login")) {
				// Corporate login. The company tree nests levels, units, departments and cost
				// centres. The default ids select company 1, unit 2, department 4 and cost centre
				// E, and all of these exist in that tree.
				response = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?><response><status>1</status><pin></pin><name>Cliente Exemplo</name><email>cliente@mail.example</email><companyid>3</companyid><client_code>3089</client_code><mobile>14900000000</mobile><re>1</re><account_type>corporate</account_type><empresas>[{'nome': 'Empresa 1','id': 1,'extra1': 'Extra 1.1','extra1List': ['val 1', 'val 2'],'extra2': 'Extra 1.2','extra2List': null,'niveis1': [{'id': 1, 'nome': 'Nível 1 1', 'niveis2': [{'id': 1, 'nome': 'Nível 2 1', 'unidades': [{'id': 1, 'nome': 'Unidade 1', 'departamentos': [{'id': 1, 'nome': 'Departamento 1', 'centrosDeCusto': ['A', 'B']},{'id': 2, 'nome': 'Departamento 2', 'centrosDeCusto': ['A']}]},{'id': 2, 'nome': 'Unidade 2', 'departamentos': [{'id': 3, 'nome': 'Departamento 3', 'centrosDeCusto': ['C']},{'id': 4, 'nome': 'Departamento 4', 'centrosDeCusto': ['D','E']}]}]}]}]}]</empresas><empresa_id_default>1</empresa_id_default><nivel1_id_default>1</nivel1_id_default><nivel2_id_default>1</nivel2_id_default><unidade_id_default>2</unidade_id_default><departamento_id_default>4</departamento_id_default><centro_custo_default>E</centro_custo_default><paypal_plus_balance></paypal_plus_balance><paypal_plus_remcard></paypal_plus_remcard><error></error></response>";
			}
			
			if (params.get("action").equals("registry")) {
				// Registration returns the client's basic data with empty company and cpf fields.
				response = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?><response><status>1</status><pin>0</pin><error></error><mobile>14900000000</mobile><name>Cliente Exemplo</name><cpf></cpf><email>cliente@mail.example</email><re></re><companyid></companyid></response>";
			}
		}else if(serviceMethod.equals("call")){
			Log.d(LogUtil.getTag(getClass()),  "requisição fake: " + serviceMethod + "?" + toQueryString(params));
			
			// Trace: the first call returns status 3 with a question and force_call and moves the
			// counter to 1. The second returns status 1 with an order code and sets it back to 0,
			// so a third call asks the question again.
			if (callConsecutiveCalls == 0) {
				callConsecutiveCalls++;
				response = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?><response><status>3</status><question>Deseja compartilhar a corrida?</question><force_call>1</force_call></response>";
			}else if(callConsecutiveCalls == 1){
				callConsecutiveCalls = 0;
				response = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?><response><status>1</status><error></error><code>2055</code><obs>Acesse a funcao para acompanhar seu pedido. OBRIGADO!</obs></response>";
			}
		}else if(serviceMethod.equals("callStatus")){
			Log.d(LogUtil.getTag(getClass()),  "requisição fake: " + serviceMethod + "?" + toQueryString(params));
			
			// Each poll returns the step for the current index and then increments it, so the
			// first poll uses case 0. Trace: polls 1 and 2 show an open ride with no vehicle, poll
			// 3 a dispatched vehicle with prices, poll 4 an open ride again, polls 5 and 6 the
			// vehicle approaching the passenger, polls 7 to 9 a started ride, and poll 10 onward
			// the rating state.
			switch(callStatusConsecutiveCalls) {
			case 0 : 
			case 1 : 
				// Empty vehicle fields stand for a ride with no vehicle yet. The passenger and
				// destination coordinates are the same in every step.
				response = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?><response><status>1</status><lat_taxi></lat_taxi><lng_taxi></lng_taxi><lat_passenger>-23.529872</lat_passenger><lng_passenger>-46.663857</lng_passenger><prefix></prefix><model></model><phone></phone><phone_cooperativa>14-3000-0000</phone_cooperativa><nome_cooperativa>Central Exemplo</nome_cooperativa><coop>Pedido: 0856 - Servidor Taxifone</coop><obs>Localizando veículo...</obs><code>804</code><Msg_client></Msg_client><ride_status>ABERTA</ride_status><title>Teste 1</title><destination>R. Destino Exemplo, 200 - Centro, São Bernardo do Campo - SP</destination><lat_destination>-23.746518</lat_destination><lng_destination>-46.577719</lng_destination></response>";
				break;
			case 2 :
				// The only step with price_gross, price_discount and price_total, and they are
				// consistent: 150.00 minus 25.00 gives 125.00.
				response = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?><response><status>1</status><lat_taxi>-23.537243</lat_taxi><lng_taxi>-46.645469</lng_taxi><lat_passenger>-23.529872</lat_passenger><lng_passenger>-46.663857</lng_passenger><prefix>7702</prefix><model>teste</model><phone_motorista>abc</phone_motorista><nome_motorista>Fulano de Tal</nome_motorista><phone_cooperativa>14-3000-0000</phone_cooperativa><nome_cooperativa>Central Exemplo</nome_cooperativa><coop>Pedido: 0804 - OS: 260099 - Central Exemplo - (11)4000-0000</coop><obs></obs><code>804</code><Msg_client></Msg_client><ride_status>ENCAMINHADA</ride_status><title>Teste 2</title><label_status>Teste 1</label_status><destination>R. Destino Exemplo, 200 - Centro, São Bernardo do Campo - SP</destination><lat_destination>-23.746518</lat_destination><lng_destination>-46.577719</lng_destination><price_gross>150.00</price_gross><price_discount>25.00</price_discount><price_total>125.00</price_total><show_already_embarked>0</show_already_embarked></response>";
				break;
			case 3 : 
				// Drops back to an open ride with blank vehicle and driver data after a dispatched
				// step, so the client sees a dispatch being undone.
				response = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?><response><status>1</status><lat_taxi></lat_taxi><lng_taxi>-</lng_taxi><lat_passenger>-23.529872</lat_passenger><lng_passenger>-46.663857</lng_passenger><prefix></prefix><model></model><phone_motorista></phone_motorista><nome_motorista></nome_motorista><phone_cooperativa>14-3000-0000</phone_cooperativa><nome_cooperativa>Central Exemplo</nome_cooperativa><coop>Pedido: 0804 - OS: 260099 - Central Exemplo - (11)4000-0000</coop><obs></obs><code>804</code><Msg_client></Msg_client><ride_status>ABERTA</ride_status><title>Teste 3</title><destination>R. Destino Exemplo, 200 - Centro, São Bernardo do Campo - SP</destination><lat_destination>-23.746518</lat_destination><lng_destination>-46.577719</lng_destination></response>";
				break;
			case 4 :
				// Vehicle coordinates here and in case 5 move toward the passenger; case 5 places
				// the vehicle almost on the passenger's coordinates.
				response = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?><response><status>1</status><lat_taxi>-23.532513</lat_taxi><lng_taxi>-46.655152</lng_taxi><lat_passenger>-23.529872</lat_passenger><lng_passenger>-46.663857</lng_passenger><prefix>7701</prefix><model>teste</model><phone_motorista>abc</phone_motorista><nome_motorista>Fulano de Tal</nome_motorista><phone_cooperativa>14-3000-0000</phone_cooperativa><nome_cooperativa>Central Exemplo</nome_cooperativa><coop>Pedido: 0804 - OS: 260099 - Central Exemplo - (11)4000-0000</coop><obs></obs><code>804</code><Msg_client></Msg_client><ride_status>ENCAMINHADA</ride_status><title>Teste 3</title><label_status>Teste 2</label_status><destination>R. Destino Exemplo, 200 - Centro, São Bernardo do Campo - SP</destination><lat_destination>-23.746518</lat_destination><lng_destination>-46.577719</lng_destination><show_already_embarked>0</show_already_embarked></response>";
				break;
			case 5 :
				response = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?><response><status>1</status><lat_taxi>-23.529867</lat_taxi><lng_taxi>-46.663775</lng_taxi><lat_passenger>-23.529872</lat_passenger><lng_passenger>-46.663857</lng_passenger><prefix>7701</prefix><model>teste</model><phone_motorista>abc</phone_motorista><nome_motorista>Fulano de Tal</nome_motorista><phone_cooperativa>14-3000-0000</phone_cooperativa><nome_cooperativa>Central Exemplo</nome_cooperativa><coop>Pedido: 0804 - OS: 260099 - Central Exemplo - (11)4000-0000</coop><obs></obs><code>804</code><Msg_client></Msg_client><ride_status>ENCAMINHADA</ride_status><title>Teste 3</title><label_status>Teste 3</label_status><destination>R. Destino Exemplo, 200 - Centro, São Bernardo do Campo - SP</destination><lat_destination>-23.746518</lat_destination><lng_destination>-46.577719</lng_destination><show_already_embarked>0</show_already_embarked></response>";
				break;
			case 6 :
				// Started ride: cases 6 to 8 move the vehicle from near the passenger toward the
				// destination, and these steps carry no title element.
				response = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?><response><status>1</status><lat_taxi>-23.528858</lat_taxi><lng_taxi>-46.662627</lng_taxi><lat_passenger>-23.529872</lat_passenger><lng_passenger>-46.663857</lng_passenger><prefix>7702</prefix><model>teste</model><phone_motorista>14-90000-0000</phone_motorista><nome_motorista>Fulano de Tal</nome_motorista><phone_cooperativa>14-3000-0000</phone_cooperativa><nome_cooperativa>Central Exemplo</nome_cooperativa><coop>Pedido: 0804 - OS: 260099 - Central Exemplo - (11)4000-0000</coop><obs></obs><code>804</code><Msg_client></Msg_client><ride_status>INICIADA</ride_status><label_status>Teste 4</label_status><destination>R. Destino Exemplo, 200 - Centro, São Bernardo do Campo - SP</destination><lat_destination>-23.746518</lat_destination><lng_destination>-46.577719</lng_destination></response>";
				break;
			case 7 :
				response = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?><response><status>1</status><lat_taxi>-23.603457</lat_taxi><lng_taxi>-46.651138</lng_taxi><lat_passenger>-23.529872</lat_passenger><lng_passenger>-46.663857</lng_passenger><prefix>7702</prefix><model>teste</model><phone_motorista>14-90000-0000</phone_motorista><nome_motorista>Fulano de Tal</nome_motorista><phone_cooperativa>14-3000-0000</phone_cooperativa><nome_cooperativa>Central Exemplo</nome_cooperativa><coop>Pedido: 0804 - OS: 260099 - Central Exemplo - (11)4000-0000</coop><obs></obs><code>804</code><Msg_client></Msg_client><ride_status>INICIADA</ride_status><label_status>Teste 5</label_status><destination>R. Destino Exemplo, 200 - Centro, São Bernardo do Campo - SP</destination><lat_destination>-23.746518</lat_destination><lng_destination>-46.577719</lng_destination></response>";
				break;
			case 8 :
				response = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?><response><status>1</status><lat_taxi>-23.685856</lat_taxi><lng_taxi>-46.607879</lng_taxi><lat_passenger>-23.529872</lat_passenger><lng_passenger>-46.663857</lng_passenger><prefix>7702</prefix><model>teste</model><phone_motorista>14-90000-0000</phone_motorista><nome_motorista>Fulano de Tal</nome_motorista><phone_cooperativa>14-3000-0000</phone_cooperativa><nome_cooperativa>Central Exemplo</nome_cooperativa><coop>Pedido: 0804 - OS: 260099 - Central Exemplo - (11)4000-0000</coop><obs></obs><code>804</code><Msg_client></Msg_client><ride_status>INICIADA</ride_status><label_status>Teste 6</label_status><destination>R. Destino Exemplo, 200 - Centro, São Bernardo do Campo - SP</destination><lat_destination>-23.746518</lat_destination><lng_destination>-46.577719</lng_destination></response>";
				break;
			default :
				// Reached from the tenth poll on, and also by a negative index if the counter ever
				// wraps past the int range. The vehicle sits on the destination coordinates and
				// the status asks for a rating.
				response = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?><response><status>1</status><lat_taxi>-23.746518</lat_taxi><lng_taxi>-46.577719</lng_taxi><lat_passenger>-23.529872</lat_passenger><lng_passenger>-46.663857</lng_passenger><prefix>7702</prefix><model>teste</model><phone_motorista>14-90000-0000</phone_motorista><nome_motorista>Fulano de Tal</nome_motorista><phone_cooperativa>11-5555-6666</phone_cooperativa><nome_cooperativa>Central Exemplo</nome_cooperativa><coop>Pedido: 0804 - OS: 260099 - Central Exemplo - (11)4000-0000</coop><obs></obs><code>804</code><Msg_client></Msg_client><ride_status>AVALIAR</ride_status><destination>R. Destino Exemplo, 200 - Centro, São Bernardo do Campo - SP</destination><lat_destination>-23.746518</lat_destination><lng_destination>-46.577719</lng_destination></response>";
			}
			// Incremented after the switch so that the index read above belongs to this poll and
			// the next poll gets the following step.
			callStatusConsecutiveCalls++;
		}else if(serviceMethod.equals("history")){
			Log.d(LogUtil.getTag(getClass()),  "requisição fake: " + serviceMethod + "?" + toQueryString(params));
			
			// Fixed history of seven cancelled rides, each with an empty scheduled date, returned
			// whatever filters the params hold.
			response = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?>  <response><agenda><taxi><status>CANCELADA</status><code>153595</code><date>201510151625</date><date_scheduled></date_scheduled><address>RUA MODELO, 10</address><district>JARDIM EXEMPLO</district><city>MARILIA</city><state>SP</state></taxi><taxi><status>CANCELADA</status><code>136329</code><date>201510061534</date><date_scheduled></date_scheduled><address>RUA EXEMPLO, 100 - BL 1, AP 1</address><district>BARRA FUNDA</district><city>SAO PAULO</city><state>SP</state></taxi><taxi><status>CANCELADA</status><code>136288</code><date>201510061519</date><date_scheduled></date_scheduled><address>RUA EXEMPLO, 100 - BL 1, AP 1</address><district>BARRA FUNDA</district><city>SAO PAULO</city><state>SP</state></taxi><taxi><status>CANCELADA</status><code>136199</code><date>201510061438</date><date_scheduled></date_scheduled><address>RUA EXEMPLO, 100 - BL 1, AP 1</address><district>BARRA FUNDA</district><city>SAO PAULO</city><state>SP</state></taxi><taxi><status>CANCELADA</status><code>136196</code><date>201510061438</date><date_scheduled></date_scheduled><address>RUA EXEMPLO, 100 - BL 1, AP 1</address><district>BARRA FUNDA</district><city>SAO PAULO</city><state>SP</state></taxi><taxi><status>CANCELADA</status><code>134632</code><date>201510051857</date><date_scheduled></date_scheduled><address>RUA EXEMPLO, 100 - BL 1, AP 1</address><district>BARRA FUNDA</district><city>SAO PAULO</city><state>SP</state></taxi><taxi><status>CANCELADA</status><code>134575</code><date>201510051819</date><date_scheduled></date_scheduled><address>RUA EXEMPLO, 100 - BL 1, AP 1</address><district>BARRA FUNDA</district><city>SAO PAULO</city><state>SP</state></taxi></agenda></response>";
		}else if(serviceMethod.equals("status")){
			Log.d(LogUtil.getTag(getClass()),  "requisição fake: " + serviceMethod + "?" + toQueryString(params));
			
			// Detail of one cancelled ride, returned whatever ride code the params ask for.
			response = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?>  <response><status>CANCELADA</status><taxi_id>7702</taxi_id><model>AAA-1234 / SPIN/BRANCA</model><obs>2015 /</obs><code>7153595</code><date>201510151625</date><date_scheduled></date_scheduled><address>RUA MODELO, 10</address><district>JARDIM EXEMPLO</district><city>MARILIA</city><state>SP</state><destination>teste</destination><price></price><discount>30%</discount></response>";
		}else if(serviceMethod.equals("getpaypalplustoken")){
			Log.d(LogUtil.getTag(getClass()),  "requisição fake: " + serviceMethod + "?" + toQueryString(params));
			
			// Returns a response whose token element is empty.
			response = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?>  <response><token></token></response>";
		}else if(serviceMethod.equals("getpaypalplustoken")){
			Log.d(LogUtil.getTag(getClass()),  "requisição fake: " + serviceMethod + "?" + toQueryString(params));
			
			response = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?>  <response><token></token></response>";
		}else if(serviceMethod.equals("currentStatus")){
			Log.d(LogUtil.getTag(getClass()),  "requisição fake: " + serviceMethod + "?" + toQueryString(params));
			
			// Reports no order in progress and no scheduled orders, which differs from the counts
			// that the config response gives.
			response = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?> <response><status>1</status><TemPedidoEmAndamento>0</TemPedidoEmAndamento><QtdePedidosAgendados>0</QtdePedidosAgendados><Msg_client></Msg_client><error></error></response>"; 
		}else if(serviceMethod.equals("changeDestination")){ //status, msg, error
			Log.d(LogUtil.getTag(getClass()),  "requisição fake: " + serviceMethod + "?" + toQueryString(params));
			
			// Always reports success with a fixed confirmation message, whatever the new
			// destination is.
			response = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?> <response><status>1</status><error></error><msg>Destino alterado com sucesso!</msg></response>";
		}else if(serviceMethod.equals("originNonStandard")){ // status, error, msg, desconto, desconto_msg, desconto_valor, fixed_price, ride_cost_descr_particular, ride_cost_descr_company
			Log.d(LogUtil.getTag(getClass()),  "requisição fake: " + serviceMethod + "?" + toQueryString(params));
		
			// Returns a fixed discount offer with fixed_price off and separate cost descriptions
			// for private and company rides.
			response = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?><response><status>1</status><error></error><msg></msg><desconto>Desconto Especial</desconto><desconto_msg>desconto_msg?</desconto_msg><desconto_valor>R$1.00</desconto_valor><fixed_price>0</fixed_price><ride_cost_descr_particular>Mensagem particular</ride_cost_descr_particular><ride_cost_descr_company>Mensagem empresa</ride_cost_descr_company></response>";
		}else if(serviceMethod.equals("serversByLocation")){ // status, servers, ports
			Log.d(LogUtil.getTag(getClass()),  "requisição fake: " + serviceMethod + "?" + toQueryString(params));
		
			// Returns the same two placeholder entries for both the server and port lists,
			// whatever the location.
			response = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?><response><status>1</status><servers>a,b</servers><ports>a,b</ports></response>";
		}
		
		else{
			// Any method without a canned answer, radar included, goes to the parent's real
			// request, so fake and real answers can mix within one session.
			response = super.tryToRequestUrlUpToMaxAttempts(serviceBaseUrl,
					serviceMethod, params);
		}

		// The single logging point for canned and delegated answers alike when the fake is
		// enabled.
		Log.d(LogUtil.getTag(getClass()),  "resposta: " + response);

		return response;
	}
}
