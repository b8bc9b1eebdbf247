/*
 * Loads the network description at startup, builds the forwarding model once, then serves
 * verification over HTTP on port 41420. The BDD, parser, model and checker are static objects
 * shared by every request, so model state from one request carries into the next. Each call to
 * /verify rereads the rule file, inserts those rules into the model and checks invariants. It
 * answers with loop data when an invariant fails, otherwise with reachability repair data.
 */
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import jdd.bdd.BDD;

import model.Model;

import network.Parse;

import response.Response;

import verifier.Checker;

public class Main {

    /**
     * Construction order matters, because each later object takes the earlier ones.
     */
    private static final BDD bdd = new BDD(1000, 100);
    private static final Parse parse = new Parse(bdd);
    private static final Model model = new Model(bdd, parse);
    private static final Checker checker = new Checker(model,parse,bdd);

    public static void main(String[] args) throws IOException {
        //address variables: one per bit of an IPv4 address, before any prefix is encoded
        for (int i = 0; i < 32; i++) {
            bdd.createVar();
        }
        //config parse
        parse.configParse();
        //topology parse
        parse.topologyParse();
        //policy parse
        parse.policyParse();
        //model build
        model.modelBuild();

        //server build
        HttpServer httpServer = HttpServer.create(new InetSocketAddress(41420),0);
        // The handler reads neither the request method nor the body.
        httpServer.createContext("/verify",new VerifyHandler());
        httpServer.start();
        System.out.println("server start at localhost:41420...");

    }

    static class VerifyHandler implements HttpHandler {

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            Gson gson = new Gson();
            //rule parse
            parse.ruleParse();
            //model update
            model.modelUpdate();
            //check invariant
            checker.checkInvariants();
            Response response = new Response();
            if (checker.violateInvariants) {
                response.loopFreeDatas = checker.loopFreeDatas;
            }else {
                // Reachability runs only when no invariant was violated, so a response fills just
                // one of the two result lists.
                checker.checkReachabilityPolicy();
                response.repairDatas = checker.repairDatas;
            }
            System.out.println(response);
            // A length of 0 tells HttpServer to use chunked encoding, so the body may be any size.
            exchange.sendResponseHeaders(200, 0L);
            exchange.getResponseBody().write(gson.toJson(response).getBytes(StandardCharsets.UTF_8));
            exchange.getResponseBody().close();
        }
    }

}
