// The host's part in starting a configuration run: calls configstarter.startConfigGen with
// NETWORKID VERSION USER TRANID ACTIVATE from the arguments and prints its answer (null: the run
// was started).
public class StartConfigGen {
  public static void main(String[] args) {
    System.out.println(new configstarter().startConfigGen(Integer.parseInt(args[0]),
        Integer.parseInt(args[1]), args[2], Integer.parseInt(args[3]), Integer.parseInt(args[4])));
  }
}
