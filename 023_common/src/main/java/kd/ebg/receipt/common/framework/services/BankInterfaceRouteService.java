package kd.ebg.receipt.common.framework.services;

import java.util.List;

import kd.ebg.egf.common.annotation.Service;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.model.BankInterfaceRoute;
import kd.ebg.receipt.common.model.repository.BankInterfaceRouteRepository;

/**
 * Finds the tenant's implementation route for a business interface of a bank version.
 */
@Service
public class BankInterfaceRouteService {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankInterfaceRouteService.class);

    private final BankInterfaceRouteRepository repository;

    public BankInterfaceRouteService(BankInterfaceRouteRepository repository) {
        this.repository = repository;
    }

    /**
     * The first enabled route of the tenant for the version and interface (fully qualified name),
     * or null when there is none or the routes cannot be read; without a route the implementation is
     * chosen by its match().
     */
    public BankInterfaceRoute getRoute(String customID, String bankVersionID, String interfaceName) {
        try {
            List<BankInterfaceRoute> routes = repository.findByCustomIdAndBankVersionAndInterface(customID, bankVersionID, interfaceName);
            return routes.isEmpty() ? null : routes.get(0);
        } catch (Exception e) {
            logger.warn("读取银行接口路由失败：" + e.getMessage(), e);
            return null;
        }
    }
}
