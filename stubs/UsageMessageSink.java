// A stand-in for the stream's downstream sink, which is not part of this project: it stores each
// usage message that the service publishes on the `output` destination, so that save can find it.
// Run it with java's source launcher on the project's classpath, as the README shows.

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.ConnectionFactory;

public class UsageMessageSink {

    public static void main(String[] args) throws Exception {
        Connection database = DriverManager.getConnection("jdbc:postgresql://localhost:5432/test", "postgres", "");
        PreparedStatement insert = database.prepareStatement("INSERT INTO usage_message (id) VALUES (?)");
        ObjectMapper json = new ObjectMapper();
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost("localhost");
        Channel channel = factory.newConnection().createChannel();
        channel.exchangeDeclare("output", "topic", true);
        channel.queueDeclare("output.sink", true, false, false, null);
        channel.queueBind("output.sink", "output", "#");
        channel.basicConsume("output.sink", true, (tag, delivery) -> {
            try {
                insert.setInt(1, json.readTree(delivery.getBody()).get("id").asInt());
                insert.executeUpdate();
            } catch (Exception e) {
                System.err.println("Not stored: " + e.getMessage());
            }
        }, tag -> { });
        System.out.println("Storing the usage messages published on output");
    }

}
